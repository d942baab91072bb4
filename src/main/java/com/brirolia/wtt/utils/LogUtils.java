/*
 * Sends messages at debug, error, info, verbose and warning levels to Android's Log under one tag,
 * or to standard output with a level prefix when J2EE is set. mIsWriteLog gates every method, so
 * clearing it silences all logging. Both flags are public and mutable.
 */
package com.brirolia.wtt.utils;

import android.util.Log;

public class LogUtils {

    private final static String _TAG = "LANA";
    public static boolean      J2EE  = false;
    public static boolean mIsWriteLog = true;

    public static void d(String message) {

        if (mIsWriteLog) {
            if (J2EE) {

                System.out.println("LANA-debug: " + message);

            } else {

                Log.d(_TAG, message);
            }

        }
    }

    public static void e(String message) {
        if (mIsWriteLog) {
            if (J2EE) {

                System.out.println("LANA-error: " + message);

            } else {

                Log.e(_TAG, message);
            }
        }
    }

    public static void i(String message) {
        if (mIsWriteLog) {
            if (J2EE) {

                System.out.println("LANA-info: " + message);

            } else {

                Log.i(_TAG, message);
            }

        }
    }

    /**
     * Logs at info level like i, but adds a "LANA: " prefix to the Android message; on standard
     * output its prefix matches i.
     */
    public static void f(String message) {
        if (mIsWriteLog) {

            if (J2EE) {

                System.out.println("LANA-info: " + message);

            } else {

                Log.i(_TAG, "LANA: " + message);
            }
        }
    }

    public static void v(String message) {

        if (mIsWriteLog) {

            if (J2EE) {

                System.out.println("LANA-verbose: " + message);

            } else {

                Log.v(_TAG, message);
            }
        }
    }

    public static void w(String message) {

        if (mIsWriteLog) {

            if (J2EE) {

                System.out.println("LANA-warning: " + message);

            } else {

                Log.w(_TAG, message);
            }
        }
    }
}
