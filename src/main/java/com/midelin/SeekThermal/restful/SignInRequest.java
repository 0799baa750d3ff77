/*
 * Request body of the sign-in call: the account's email and password.
 */
package com.midelin.SeekThermal.restful;

public class SignInRequest {
    public String email;
    public String password;
}
