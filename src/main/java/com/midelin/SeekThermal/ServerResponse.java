package com.midelin.SeekThermal;

/**
 * The HTTP status and body of one reply of the account server.
 */
public class ServerResponse {
    public final int statusCode;
    public final String body;

    public ServerResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
