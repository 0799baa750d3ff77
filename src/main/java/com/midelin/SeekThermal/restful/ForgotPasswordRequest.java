/*
 * Request body of the forgot-password call, carrying the account's email.
 */
package com.midelin.SeekThermal.restful;

public class ForgotPasswordRequest {
    public String email;
}
