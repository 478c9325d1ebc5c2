// Stand-in for the YouTube player API's initialisation result
// (com.google.android.youtube.player.YouTubeInitializationResult).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
