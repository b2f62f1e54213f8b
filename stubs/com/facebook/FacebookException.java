package com.facebook;

/**
 * Stand-in for Facebook Login's error (a sign-in service that can't be had here).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
