/*
 * Shows the forgotten-PIN information screen from activity_card_forgotten under a toolbar titled
 * card_pin_forgotten_title. Back and Up both just finish with the reverse slide animation, and the
 * cart and chat menu items are hidden.
 */
package com.symerix.account.paytpvcards;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;

public class CardForgottenActivity extends BaseSymerixActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_forgotten);

		// Set up the toolbar.
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.card_pin_forgotten_title));
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv,
				R.anim.fade_out_horiz_inv);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Returning true keeps the menu shown with only these two items hidden.
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);

		return true;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Up behaves like back here, and no parent activity is started.
		case android.R.id.home:

			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv,
					R.anim.fade_out_horiz_inv);

			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
