package com.symerix;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list clicks to MainActivity.handleDrawerItem by position; the row id is ignored.
 */
class MainItemClickListener implements AdapterView.OnItemClickListener {

    final MainActivity activity;

    MainItemClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.handleDrawerItem(position);
    }
}
