// Stand-in for Google Maps' map fragment (com.google.android.gms.maps.SupportMapFragment): a
// support Fragment with an empty view; its GoogleMap keeps markers and camera and draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map of this fragment. */
    public GoogleMap getMap() {
        return map;
    }
}
