package com.brirolia.wtt;

import android.app.Application;
import android.content.Intent;

import com.brirolia.wtt.transpoters.LanaService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import java.util.HashMap;

/**
 * The Application of the manifest: sets up Parse and Flurry, starts LanaService and hands out the
 * Google Analytics tracker that LanaHandler reports to.
 */
public class LanaApplication extends Application {
    private static final String PARSE_APPLICATION_ID = "lana-android";
    private static final String PARSE_CLIENT_KEY = "lana-android-client";
    private static final String FLURRY_API_KEY = "LANAANDROID000000000";
    private static final String GA_PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private static LanaApplication self;
    private static boolean sParseInitialized;
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public static LanaApplication getInstance() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // Parse keeps its set-up for the whole process, and refuses a second one when the
        // process creates its Application again (as Robolectric does for each test).
        if (!sParseInitialized) {
            Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
            sParseInitialized = true;
        }
        new FlurryAgent.Builder().build(this, FLURRY_API_KEY);
        startService(new Intent(this, LanaService.class));
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!mTrackers.containsKey(trackerName)) {
            mTrackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(GA_PROPERTY_ID));
        }
        return mTrackers.get(trackerName);
    }
}
