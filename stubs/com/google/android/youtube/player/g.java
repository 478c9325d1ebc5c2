// Stand-in for the YouTube player API's player provider (com.google.android.youtube.player, shrunk
// name g).
package com.google.android.youtube.player;

public interface g {
}
