package com.facebook;

/**
 * Stand-in for the Facebook SDK's error type (no registry serves the Facebook SDK): a failed login or graph request.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
