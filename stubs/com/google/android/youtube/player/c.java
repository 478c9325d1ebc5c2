// Stand-in for the YouTube player API's initialisation result (com.google.android.youtube.player,
// shrunk name c).
package com.google.android.youtube.player;

public enum c {
    SUCCESS,
    SERVICE_MISSING
}
