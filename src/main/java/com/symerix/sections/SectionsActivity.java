/*
 * Hosts the section picker. It sets up the toolbar with an up button and a title, adds a
 * SectionsFragment, and leaves with a reverse horizontal fade whether the user taps up or back.
 * Each resume reports a screen view.
 */
package com.symerix.sections;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.symerix.R;
import com.symerix.analytics.AnalyticsTracker;

public class SectionsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sections);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.sections_title));
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            SectionsFragment fragment = new SectionsFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.fragment_container_sections, fragment).
                    commit();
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

        // super still runs after the home case, and its result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called here; finishing directly lets the custom transition apply.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreenView(this, getLocalClassName());
    }
}
