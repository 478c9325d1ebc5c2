// Stand-in for the YouTube player API's player (com.google.android.youtube.player, shrunk name d):
// keeps the video, the playing and fullscreen state; plays nothing.
package com.google.android.youtube.player;

public interface d {

    /** Told when the player enters or leaves fullscreen (shrunk name c). */
    interface c {
        void a(boolean fullscreen);
    }

    /** Cues the video. */
    void a(String videoId);

    /** Enters or leaves fullscreen. */
    void a(boolean fullscreen);

    /** Sets the fullscreen listener. */
    void a(c listener);

    /** Pauses. */
    void c();

    /** Whether the video is playing. */
    boolean d();
}
