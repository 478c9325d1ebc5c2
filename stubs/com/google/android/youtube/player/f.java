// Stand-in for the YouTube player API's initialisation listener (com.google.android.youtube.player,
// shrunk name f).
package com.google.android.youtube.player;

public interface f {

    /** The player is ready. */
    void a(g provider, d player, boolean wasRestored);

    /** The player could not be had. */
    void a(g provider, c result);
}
