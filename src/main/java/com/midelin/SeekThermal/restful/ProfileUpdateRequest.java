package com.midelin.SeekThermal.restful;

/**
 * Changes the fields that are set; authToken and userId name the account.
 */
public class ProfileUpdateRequest {
    public String authToken;
    public String userId;
    public String firstName;
    public String lastName;
    public String location;
    public String password;
}
