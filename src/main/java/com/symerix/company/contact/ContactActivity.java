/*
 * Shows the contact screen with four tappable rows: a phone call, chat, a support ticket and a
 * request-a-callback form. Each tap first logs the channel through AnalyticsTracker, ignoring any
 * failure, and then starts either the matching screen or a direct call intent. The ticket row is
 * hidden unless AppPreferences reports a logged-in user. The rows slide in when the window first
 * gains focus, guarded by animationPending. Back and the up button both finish the screen, but
 * first start MainActivity when this activity is the task root, so finishing does not leave the
 * task empty.
 */
package com.symerix.company.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.account.tickets.TicketGeneratorActivity;
import com.symerix.chat.ChatActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;

/**
 * Main acitivty for contact
 * 
 */
public class ContactActivity extends BaseSymerixActivity {

	/**
	 * Starts true; onWindowFocusChanged clears it after any focus change, so the slide-in can run
	 * at most once per instance.
	 */
	private boolean animationPending = true;

	private LinearLayout telephoneLayout;
	/**
	 * Holds the number that the phone row dials. It is assigned after the phone listener is
	 * created, which works because the listener only reads it when tapped.
	 */
	TextView telephoneText;
	private LinearLayout chatLayout;
	private LinearLayout ticketLayout;
	private LinearLayout weCallLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_contact);

		// Setting custom toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);     
		ab.setTitle(getString(R.string.company_option_contact));

		AppPreferences appPrefs = new AppPreferences(this);

		telephoneLayout = (LinearLayout) findViewById(R.id.layout_contact_telephone);
		telephoneLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {     

				// Tracking action
				try {
					// Analytics errors are swallowed so that a tracking failure never blocks the
					// contact action.
					AnalyticsTracker.getInstance(ContactActivity.this).logContact("Phone");
				} catch (Exception e) {
					// Nothing
				}

				// Builds a tel: URI from the displayed text, trimmed so that surrounding spaces do
				// not end up in the number.
				String newTelephone = "tel:"
						+ telephoneText.getText().toString()
						.trim();
				// ACTION_CALL places the call directly instead of opening the dialer; Android
				// allows this only when the app holds the CALL_PHONE permission.
				Intent dialIntent = new Intent(
						Intent.ACTION_CALL);
				dialIntent.setData(Uri.parse(newTelephone));
				startActivity(dialIntent);
			}
		});

		telephoneText = (TextView) findViewById(R.id.tv_contact_telephone);
		// The number comes from the nt_telephone string resource, so changing that resource
		// changes the number dialled.
		telephoneText.setText(getString(R.string.nt_telephone));

		chatLayout = (LinearLayout) findViewById(R.id.layout_contact_chat);
		chatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tracking action
				try {
					AnalyticsTracker.getInstance(ContactActivity.this).logContact("Chat");
				} catch (Exception e) {
					// Nothing
				}

				Intent intent = new Intent().setClass(ContactActivity.this, ChatActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});

		ticketLayout = (LinearLayout) findViewById(R.id.layout_contact_ticket);
		ticketLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tracking action
				try {
					AnalyticsTracker.getInstance(ContactActivity.this).logContact("Ticket");
				} catch (Exception e) {
					// Nothing
				}

				Intent intent = new Intent().setClass(ContactActivity.this, TicketGeneratorActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});
		// The ticket row is offered only to logged-in users; for guests it is set to GONE and
		// takes no space. This is checked once, at creation, so logging in while the screen is
		// open does not show it.
		if (!appPrefs.isLogged()) {
			this.ticketLayout.setVisibility(View.GONE);
		}

		weCallLayout = (LinearLayout) findViewById(R.id.layout_contact_we_call);
		weCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tracking action
				try {
					AnalyticsTracker.getInstance(ContactActivity.this).logContact("Click2Call");
				} catch (Exception e) {
					// Nothing
				}

				Intent intent = new Intent().setClass(ContactActivity.this, WeCallActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs when the window receives focus, after layout, so the animations are visible; the
		// rows alternate, sliding in from the left and then the right.
		if (hasFocus && animationPending) {
			this.telephoneLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
			this.chatLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
			this.ticketLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
			this.weCallLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
		}
		animationPending = false;
	}

	@Override
	public void onBackPressed() {
		if (shouldReturnToMain()) {
			Intent intent = new Intent().setClass(ContactActivity.this, MainActivity.class);
			startActivity(intent);
		}
		this.finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}	

	/**
	 * Checks if it should return to main activity
	 * 
	 * @return <code>true</code> if it should
	 */
	private boolean shouldReturnToMain() {
		// isTaskRoot is true when this activity is the first in its task, meaning no other screen
		// of the task sits beneath it to return to.
		if (isTaskRoot()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Removing cart and chat options
		MenuItem cart = menu.findItem(R.id.action_cart);
		cart.setVisible(false);
		MenuItem chat = menu.findItem(R.id.action_chat);
		chat.setVisible(false);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:	
			// Follows the same rule as onBackPressed, so up and back lead to the same place.
			if (shouldReturnToMain()) {
				Intent intent = new Intent().setClass(ContactActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
