// Stand-in for the YouTube player API's player (com.google.android.youtube.player.YouTubePlayer,
// the members under their shrunk names a/b): keeps the video, the playing and fullscreen state;
// plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Whatever hands out players (the player fragment). */
    interface Provider {
    }

    /** Told how a player's initialisation went. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    /** Told when the player enters or leaves fullscreen. */
    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    /** Enters or leaves fullscreen. */
    void a(boolean fullscreen);

    /** Pauses. */
    void a();

    /** Loads the video and starts it. */
    void b(String videoId);

    /** Plays. */
    void b();

    void setOnFullscreenListener(OnFullscreenListener listener);
}
