/*
 * Geozone picker screen that hosts a GeozonesFragment under a toolbar with an up button. Up and
 * back both finish the screen with the reversed horizontal animation. When onGeozoneSelected is
 * called, it starts FirstConfigurationActivity and finishes itself.
 */
package com.symerix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.symerix.analytics.AnalyticsTracker;
import com.symerix.geozones.GeozonesFragment;
import com.symerix.geozones.OnGeozoneSelectedListener;

public class FirstConfigurationGeozonesActivity extends ActionBarActivity implements OnGeozoneSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geozones);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; taps on it reach onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.geozones_title));

        // Added only on first creation, because after a restore the fragment manager already holds
        // the fragment.
        if (savedInstanceState == null) {
            GeozonesFragment fragment = new GeozonesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_geozones, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
        }
        // Every item still goes to super, including home after it has finished this screen, so the
        // value returned is the one super gives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back press is handled only by finishing with the custom
        // animation.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public void onGeozoneSelected() {
        Intent intent = new Intent().setClass(this, FirstConfigurationActivity.class);
        // CLEAR_TOP finishes any activities above an existing FirstConfigurationActivity and
        // recreates it, so its onCreate reads the newly chosen geozone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view named after this activity's class on every resume.
        AnalyticsTracker.trackScreenView(this, getLocalClassName());
    }

}
