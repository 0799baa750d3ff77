package com.midelin.SeekThermal;

import java.util.regex.Pattern;

/**
 * A user name is letters and digits only.
 */
public class UsernameValidator {
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9]+$");

    public boolean isValid(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }
}
