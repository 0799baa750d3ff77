package com.midelin.SeekThermal.restful;

/**
 * A new account with the device it is registered for and the phone it was made on.
 */
public class SignUpRequest {
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public String date;
    public String place;
    public String location;
    public String deviceSerial;
    public String deviceModel;
    public String deviceManufacturer;
    public String deviceId;
    public String phoneManufacturer;
    public String phoneModel;
    public String phoneSerial;
    public String osVersion;
    public String appVersion;
    public String dalnolorVersion;
}
