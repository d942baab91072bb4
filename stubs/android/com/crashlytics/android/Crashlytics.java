package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (crash reporting can't be had here): reports nothing.
 */
public class Crashlytics extends Kit {
}
