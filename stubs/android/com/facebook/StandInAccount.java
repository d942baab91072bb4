package com.facebook;

/**
 * Stand-in for the Facebook account behind the sign-in (no registry serves the Facebook SDK): the one account this stand-in signs in, each field overridable by a system property.
 *
 * The values are read on every call, so a test may set facebook.standin.id, .name or .email
 * before the login to sign in an account no forum user is linked to.
 */
public class StandInAccount {
    public static final String DEFAULT_ID = "fb-1001";
    public static final String DEFAULT_NAME = "Mai Anh";
    public static final String DEFAULT_EMAIL = "maianh@fb.example";

    public static String getId() {
        return System.getProperty("facebook.standin.id", DEFAULT_ID);
    }

    public static String getName() {
        return System.getProperty("facebook.standin.name", DEFAULT_NAME);
    }

    public static String getEmail() {
        return System.getProperty("facebook.standin.email", DEFAULT_EMAIL);
    }
}
