/*
 * First-run setup screen that shows the geozone name and image stored in AppPreferences and hosts
 * a SectionsFragment. Tapping the geozone row opens FirstConfigurationGeozonesActivity. After a
 * selection that activity starts this screen again, so onCreate reads the updated values.
 */
package com.symerix;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.symerix.prefs.AppPreferences;
import com.symerix.sections.SectionsFragment;
import com.symerix.volley.VolleySingleton;

public class FirstConfigurationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_configuration);

        AppPreferences prefs = new AppPreferences(this);

        TextView tvGeozone = (TextView) findViewById(R.id.tv_first_geozone_selection);
        NetworkImageView img = (NetworkImageView) findViewById(R.id.img_first_geozone_selection);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_first_geozone_selection);

        tvGeozone.setText(prefs.getGeozoneName());
        // The image is loaded through the shared ImageLoader held by VolleySingleton.
        img.setImageUrl(prefs.getGeozoneImage(), VolleySingleton.getInstance(this).getImageLoader());

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClass(FirstConfigurationActivity.this, FirstConfigurationGeozonesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

        // Added only on first creation; after a restore the fragment manager brings back the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            SectionsFragment fragment = new SectionsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_config_sections, fragment).commit();
        }
    }
}
