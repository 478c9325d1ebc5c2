// Stand-in for the YouTube player API's fragment
// (com.google.android.youtube.player.YouTubePlayerFragment): an empty view; initialising it hands
// the listener a player at once, never a restored one (initialize, or its shrunk name a).
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider, g {

    private StandInPlayer player;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Initialises the player and tells the listener. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player(), false);
    }

    /** Initialises the player and tells the listener. */
    public void a(String developerKey, f listener) {
        listener.a(this, player(), false);
    }

    /** The player of this fragment, or null before initialisation. */
    public StandInPlayer getPlayer() {
        return player;
    }

    private StandInPlayer player() {
        if (player == null) {
            player = new StandInPlayer();
        }
        return player;
    }
}
