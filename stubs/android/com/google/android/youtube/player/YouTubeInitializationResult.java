package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's initialization result (no registry serves that API): why a player failed to start. The stand-in's player always starts, so there is no reason to name.
 */
public enum YouTubeInitializationResult {
}
