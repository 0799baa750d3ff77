package com.midelin.SeekThermal.restful;

/**
 * The account server's reply: status "success", "fail" or "user not found"; the token of a new
 * or signed-in account; the account itself in data.
 */
public class ApiResponse {
    public String status;
    public String token;
    public User data;

    public static class User {
        public String userId;
        public String email;
        public String firstName;
        public String lastName;
        public String location;
    }
}
