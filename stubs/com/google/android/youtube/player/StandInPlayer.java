// Stand-in for the YouTube player API's player implementation (com.google.android.youtube.player):
// one player that answers both forms of the player interface; it keeps the state it is given and
// plays nothing.
package com.google.android.youtube.player;

/**
 * Records state and plays no video, unlike the YouTube player; a(boolean) tells both fullscreen
 * listeners only when the state changes.
 */
public final class StandInPlayer implements YouTubePlayer, d {

    private String videoId;
    private boolean playing;
    private boolean fullscreen;
    private YouTubePlayer.OnFullscreenListener fullscreenListener;
    private d.c shortFullscreenListener;

    StandInPlayer() {
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public void a(boolean fullscreen) {
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
        if (shortFullscreenListener != null) {
            shortFullscreenListener.a(fullscreen);
        }
    }

    @Override
    public void a() {
        playing = false;
    }

    @Override
    public void b(String videoId) {
        this.videoId = videoId;
        playing = true;
    }

    @Override
    public void b() {
        if (videoId != null) {
            playing = true;
        }
    }

    @Override
    public void setOnFullscreenListener(YouTubePlayer.OnFullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void a(String videoId) {
        this.videoId = videoId;
        playing = false;
    }

    @Override
    public void a(d.c listener) {
        shortFullscreenListener = listener;
    }

    @Override
    public void c() {
        playing = false;
    }

    @Override
    public boolean d() {
        return playing;
    }
}
