/*
 * Shows the successful-purchase screen. It resets the stored cart item count and fills in
 * bank-transfer instructions when a serialized CreditCard extra is present. When the intent says a
 * card was saved and no purchase PIN is stored, it slides in an alert that links to the card list.
 * It then applies cached fonts to the static texts and logs a purchase event. Back, the up arrow
 * and the OK action all clear the task and restart MainActivity, so checkout cannot be reached
 * again by going back. showCardSavedAlert relies on cardHelper and alertsContainer, which onCreate
 * sets before calling it.
 */
package com.symerix.cart.checkout;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.account.paytpvcards.CardListActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.animation.ViewAnimator;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.analytics.AnalyticsTracker;

/**
 * Show the successful purchase screen to the user
 * 
 */
public class FinishedOKActivity extends BaseSymerixActivity {

	/* PinBuy data */
	AppPreferences cardHelper;

	/**
	 * Holds the flash alert row. showCardSavedAlert empties it before adding, so at most one alert
	 * shows.
	 */
	private LinearLayout alertsContainer;


	private final int spacingTop = 8;
	private final int spacingBottom = 5;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_finished_ok);

		// toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);

		// back button in toolbar
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setTitle(getString(R.string.purchase_title));
		ab.setSubtitle(getString(R.string.purchase_finish_title_ok));


        // reset the cart item count in prefs data
        cardHelper = new AppPreferences(this);
        // The purchase is complete, so the stored cart count is set to 0 each time this screen is
        // created.
        cardHelper.setCartNumItems(0);


		alertsContainer = (LinearLayout)findViewById(R.id.layout_finish_alerts_container);


		// bank transfer (order#/IBAN/destination)
		final Bundle args = getIntent().getExtras();
		// The transfer block is filled and made visible only when the extras carry a "bank_data"
		// entry.
		if (args != null && args.containsKey("bank_data")) {

			// Any exception while reading or showing the bank data is caught and ignored, so the
			// success screen still opens, possibly with the block partly filled.
			try {
				// The bank details travel as a CreditCard: its card number is shown after the IBAN
				// label, and its owner and address lines form the destination.
				CreditCard card = (CreditCard)args.getSerializable("bank_data");
				if (card != null) {

					// The order number comes from a static field of CheckOutActivity, so it must
					// be set there before this screen is created.
					String orderNumber = CheckOutActivity.orderNumber;

					findViewById(R.id.layout_checkout_ok_transfer).setVisibility(View.VISIBLE);

					((TextView) findViewById(R.id.tv_checkout_ok_transfer_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
					((TextView) findViewById(R.id.tv_checkout_ok_transfer_title)).setText(getString(R.string.checkout_ok_transfer_title));

					((TextView) findViewById(R.id.tv_checkout_ok_transfer_iban)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
					((TextView) findViewById(R.id.tv_checkout_ok_transfer_iban)).setText(Html.fromHtml(getString(R.string.checkout_ok_transfer_iban) + " " + card.getCardNumber()));

					((TextView) findViewById(R.id.tv_checkout_ok_transfer_address)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
					((TextView) findViewById(R.id.tv_checkout_ok_transfer_address)).setText(Html.fromHtml(getString(R.string.checkout_ok_transfer_address) + " " +
																										  card.getOwner() + "<br>" +
																										  card.getAddress1() + " " +
																										  card.getAddress2()));

					((TextView) findViewById(R.id.tv_checkout_ok_transfer_footer)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
					((TextView) findViewById(R.id.tv_checkout_ok_transfer_footer)).setText(Html.fromHtml(getString(R.string.checkout_ok_transfer_footer) + " <b>" + orderNumber + "</b>"));
				}
			} catch (Exception e) {}
		}


		// alert to invite user to configure his/her PIN to buy
		if (args != null && args.containsKey("card_saved") && args.getBoolean("card_saved")) {

            // The alert appears only when no purchase PIN is stored; with a PIN already set, the
            // card_saved flag shows nothing.
            if (cardHelper.getPinBuy() == null) {
                showCardSavedAlert();
            }

		}

		((TextView) findViewById(R.id.checkout_ok_title_a)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_title_b)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);

		((TextView) findViewById(R.id.checkout_ok_text_a_pos)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_b_pos)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_c_pos)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_d_pos)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_e_pos)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);

		((TextView) findViewById(R.id.checkout_ok_text_a)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_b)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_c)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_d)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
		((TextView) findViewById(R.id.checkout_ok_text_e)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

		((TextView) findViewById(R.id.checkout_ok_footer)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);


		// track event
		try {
			// Any exception from tracking is caught and ignored, so it cannot abort onCreate.
			AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
			analyticsTracker.logPurchase();
		} catch (Exception e) {}
	}


	@Override
	public void onBackPressed() {

		// cancel CheckOutActivity so it cant be accessed again while navigating back
		Intent i =new Intent(FinishedOKActivity.this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the task before MainActivity starts, removing
		// checkout and this screen from the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();

		// Uses the same reverse fade as the error screen's exits.
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		final MenuItem cartItem = (MenuItem) menu.findItem(R.id.action_cart);
		cartItem.setVisible(false);

		MenuItem okItem = (MenuItem) menu.findItem(R.id.action_ok);
		// The OK action inflated from ok_menu is shown while the cart action is hidden; true keeps
		// the menu displayed.
		okItem.setVisible(true);

		return true;
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflated after the superclass call, so ok_menu's items are added to the same menu.
        getMenuInflater().inflate(R.menu.ok_menu, menu);

        return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean toReturn;

		switch (item.getItemId()) {
			case android.R.id.home:
			// The up arrow and OK fall through to the same exit as back: clear the task and open
			// MainActivity.
			case R.id.action_ok:

				// cancel CheckOutActivity so it cant be accessed again while navigating back
				Intent i =new Intent(FinishedOKActivity.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();

				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

				toReturn = true;
				break;

			default:
				toReturn = super.onOptionsItemSelected(item);
				break;
		}

		return toReturn;
	}


	/**
	 * Invite user to go to credit card section to configure his/her card
	 */
	private void showCardSavedAlert() {
		// Clearing first keeps a second call from stacking another alert.
		alertsContainer.removeAllViews();

		// Inflated without attaching to a parent so it can be added to alertsContainer below.
		final LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.alert_flash, null, false);

		((ImageView) v.findViewById(R.id.img_alert_flash)).setImageResource(R.drawable.ic_credit_cards);

		ImageView imgClose =  (ImageView)v.findViewById(R.id.img_alert_flash_close);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vClose) {
				// The close image handles its own tap and only collapses the row through
				// ViewAnimator.
				ViewAnimator.collapse(v, 5);
			}
		});

		((TextView) v.findViewById(R.id.tv_alert_flash)).setText(getString(R.string.checkout_ok_alert_card));

		alertsContainer.addView(v);
		// The listener sits on the container, not the row. A tap there records that PIN buying was
		// learned and then opens the card list in a cleared task.
		alertsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                cardHelper.setPinBuyLearned(true);

				// navigate to credit card section so the user can configure it
				Intent i = new Intent(FinishedOKActivity.this, CardListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);

				finish();
				// Forward fade, the opposite direction to the reverse fade used by the other
				// exits.
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});

		// The row's height is only known after layout, so the expansion waits for a global layout
		// pass.
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Expands to the measured height. This runs once, because the listener removes
				// itself right after.
				ViewAnimator.expand(v, v.getHeight(), 8);

				// we can remove the listener, or this layout change callback is fired on and on
				if (Build.VERSION.SDK_INT < 16) {
					// removeGlobalOnLayoutListener is the call for SDK levels below 16. Without
					// removal, every later layout would restart the expansion.
					v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

			}
		});

	}


}
