/*
 * Lets the user enter a card and registers it with the payment service in two asynchronous steps.
 * A click reads the card from CreditCardLayout, and a PayTpvManager with this activity as both
 * listeners first creates a payment user. onSuccess passes the returned user id and token, with
 * the same newCard, to addToken, and onTokenAdded closes the screen. Either error callback
 * dismisses the progress dialog and shows the message, leaving the form open for another attempt.
 */
package com.symerix.account.paytpvcards;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.paytpv.AddTokenListener;
import com.symerix.paytpv.CardData;
import com.symerix.paytpv.CreditCardLayout;
import com.symerix.paytpv.PayTpvCallback;
import com.symerix.paytpv.PayTpvManager;
import com.symerix.utils.font.TypefaceCache;

public class CardAddActivity  extends BaseSymerixActivity implements PayTpvCallback, AddTokenListener {
	PayTpvManager paymentHandler; 
	private ProgressDialog progressDialog;
	CreditCardLayout cardLayout;
	CardData newCard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_add);

		// Set up the toolbar.
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.card_add_subtitle));
		
		// Apply font
		((TextView)findViewById(R.id.tv_add_customer_credit_card_title)).setTypeface(TypefaceCache.getTypeface("opensans_blod.ttf", this), Typeface.NORMAL);
		((TextView)findViewById(R.id.tv_add_customer_credit_card_text)).setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this), Typeface.NORMAL);
		
		cardLayout = (CreditCardLayout) findViewById(R.id.layout_customer_credit_card);

		// Config buttons
		View button = findViewById(R.id.tv_cards_add_card_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Create card data
				newCard = cardLayout.getCardData();
				
				// When the layout returns null, nothing is sent. newCard stays in a field because
				// onSuccess reuses it for the token step.
				if(newCard!=null){
					
					// Create payment handler
					paymentHandler = new PayTpvManager(CardAddActivity.this); 
					
					// Set listeners
					paymentHandler.setCardListener(CardAddActivity.this); 
					paymentHandler.setTokenListener(CardAddActivity.this); 
					
					// Show progress
					showProgress(getString(R.string.card_adding));				
			
					// Start add user request 
					paymentHandler.addUserInfo(true, newCard); 
			
				}
				
			}
		}); // end onclick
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
		
		// findItem returns null when the menu lacks these ids, so the menu prepared here must
		// contain the cart and chat items.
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
		// Up closes the screen with the reverse slide animation, and the item is still passed to
		// the superclass afterwards.
		case android.R.id.home:
			
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv,
					R.anim.fade_out_horiz_inv);
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	void showProgress(String text) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(text);
		// The dialog is not cancelable, so the back key cannot dismiss it while a request is in
		// flight; in this class only the callbacks below close it.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv,
						R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();		
	}

	/**
	 * This is the second step, so the dialog stays up: the flow continues with addToken and ends
	 * in onTokenAdded or an error callback.
	 */
	@Override
	public void onSuccess(String idUser, String tokenUser) {
		// Store the card token for the created user
		paymentHandler.addToken(idUser, tokenUser, newCard);
	}

	@Override
	public void onError2(int icpErrorCode, String errorString) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The text shown comes straight from the error string the manager reports.
		Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();		
	}

	/**
	 * This is the last step of a successful add, and finishing returns to the previous screen.
	 * When that screen is CardListActivity, its onResume reloads the list, so the new card
	 * appears.
	 */
	@Override
	public void onTokenAdded() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv,
				R.anim.fade_out_horiz_inv);
	}

	@Override
	public void onError(int icpErrorCode, String errorString) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();	
	}
}
