/*
 * Hosts the geozone list fragment. Once the fragment reports a saved selection, it requests the
 * main-screen data for the stored section and geozone, then replaces the task with the main
 * activity, passing the parsed data. Every failure path (an error flag in "result", an exception
 * while parsing, or a network error) ends in an error dialog whose OK button closes this screen.
 * The request is tagged with this activity so that onDestroy can cancel it, and the fragment's
 * select request carries the same tag.
 */
package com.symerix.geozones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.HomeData;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.analytics.AnalyticsTracker;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.HashMap;

import org.json.JSONObject;

public class GeozonesActivity extends ActionBarActivity implements OnGeozoneSelectedListener {

	// instance variables
	private ProgressBar progressBar;

	// external components
	private final Response.Listener<JSONObject> geozonesListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// If "result" is absent, optJSONObject returns null and the chained call throws;
				// the catch below turns that into the error dialog.
				boolean error = response.optJSONObject("result").optBoolean("error"); // true if error.
				if (error) {
					buildErrorDialog().show();
				} else {
					HomeData data = HomeData.fromJson(response.optJSONObject("response")); // parse data
					// load main screen activity
					Intent mainIntent = new Intent().setClass(GeozonesActivity.this, MainActivity.class);
					// CLEAR_TASK with NEW_TASK empties the back stack, so pressing back on the
					// main screen cannot return here; finish() closes this instance as well.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mainIntent.putExtra("main_data", data);
					startActivity(mainIntent);
					finish();
				}
			} catch (Exception ex) {
				buildErrorDialog().show();
			}
		}
	};
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// show error dialog
			buildErrorDialog().show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geozones);

        // Set up the action bar.
        Toolbar mTopToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mTopToolbar);
        mTopToolbar.setTitleTextColor(getResources().getColor(R.color.Pink2));
        mTopToolbar.setAlpha(0.8F);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.geozones_title));

        // loading indicator
        progressBar = (ProgressBar) findViewById(R.id.pb_loading_main_g);

		// This runs only on first creation. After recreation the fragment manager restores the
		// existing fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// Create an instance of GeozonesFragment
			GeozonesFragment geozonesFragment = new GeozonesFragment();

			// Add the fragment to its container
			getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_geozones, geozonesFragment)
                    .commit();
		}

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After finishing with the reverse animation, execution still reaches super, and its
            // result is returned.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv,
                        R.anim.fade_out_horiz_inv);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
		// Back closes with the same reverse animation as the up button instead of the default
		// transition.
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

	/**
	 * The fragment calls this after the server accepted the change and the session stored the new
	 * geozone id, so loadMainScreen reads the new value.
	 */
	@Override
	public void onGeozoneSelected() {
		// After a geozone was selected, we must get the main page for that geozone, and then
		// open the main activity.
		loadMainScreen();
	}

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreenView(this, getLocalClassName());
    }

	@Override
	protected void onDestroy() {
		// A reply still on its way would open the main screen or show its dialog for a closed screen.
		VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
		super.onDestroy();
	}

    /**
	 * Loads the data to render the main screen.
	 */
	private void loadMainScreen() {
		// The indicator stays visible until buildErrorDialog hides it. On success the activity
		// finishes with it still showing.
		progressBar.setVisibility(View.VISIBLE);
		AppPreferences session = new AppPreferences(this);
		// The query comes from stored preferences; for example, section 3 and geozone 12 give
		// "...mainscreen?s=3&g=12".
		String url = "https://api.store.example/v1/wsmainscreen/mainscreen?s=" + session.getSectionId();
		url += "&g=" + session.getGeozoneId();
		HashMap<String, String> headers = new HashMap<String, String>();
		// The method is Volley's GET constant, with an empty header map and no body.
		HeaderJsonRequest jsonObjectRequest =
				new HeaderJsonRequest(this, 0 /* GET */, url, headers, null,
						geozonesListener, errorListener);
		// This tag is the one cancelAll(this) matches in onDestroy.
		jsonObjectRequest.setTag(this);
		VolleySingleton.getInstance(this).getRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * Creates an error dialog and returns it as an object.
	 */
	AlertDialog buildErrorDialog() {
		// Hiding the indicator here means every failure path that shows the dialog also stops the
		// spinner.
		progressBar.setVisibility(View.GONE);
		return new AlertDialog.Builder(this)
				// set the needed properties
				.setTitle(getString(R.string.splash_initial_error_title))
				.setMessage(getString(R.string.splash_initial_error_title))
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
								// OK closes both the dialog and the screen, returning to whatever
								// was beneath it.
								finish();
							}
						}
				).create();
	}
}
