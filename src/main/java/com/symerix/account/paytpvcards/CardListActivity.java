/*
 * Lists the user's saved payment cards, lets the user delete them, and manages the purchase PIN
 * kept in AppPreferences. Each onResume runs showLoading, which opens a cancelable progress dialog
 * and calls requestCards; the reply goes to showCards, which builds a fresh CardAdapter. A
 * deletion runs from the delete icon through the item click, confirmRemoveCard, onConfirmResult
 * and removeCard to onRemoved, which reloads through showLoading. One progressDialog field is
 * shared by loading and removal, and selectedCard carries the card from the confirm dialog to its
 * answer.
 */
package com.symerix.account.paytpvcards;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.paytpv.CardInfo;
import com.symerix.paytpv.PayTpvManager;
import com.symerix.paytpv.RemoveUserListener;
import com.symerix.pin.PinDialog;
import com.symerix.pin.PinDialogListener;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.confirm.ConfirmDialog;
import com.symerix.utils.confirm.ConfirmListener;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends BaseSymerixActivity implements PinDialogListener, RemoveUserListener, ConfirmListener {

	private ListView cardList;
	
	private LinearLayout securityLayout;
	private LinearLayout addPinLayout;
	private LinearLayout pinAddedLayout;
	private TextView addPinText;
	private TextView changePinText;
	private TextView removePinText;

	private AppPreferences cardSession;
	ProgressDialog progressDialog;
	
	private CardInfo selectedCard;

	/**
	 * Handles transport-level failures of the list request; failures reported inside a successful
	 * reply are handled in requestCards.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			showToast(getString(R.string.comm_generic_error));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_card_list);

		// Set up the toolbar.
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.cards_subtitle));
		
		cardSession = new AppPreferences(this);
		
		// Config buttons
		findViewById(R.id.tv_cards_add_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// No result is awaited here; the list refreshes because onResume reloads the cards
				// when this screen comes back to the front.
				Intent intent = new Intent().setClass(CardListActivity.this, CardAddActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);	
			}
		});
		
		// Config security buttons
		securityLayout = (LinearLayout)findViewById(R.id.layout_cards_security);
		addPinLayout = (LinearLayout)findViewById(R.id.layout_cards_security_add_pin);
		pinAddedLayout = (LinearLayout)findViewById(R.id.layout_cards_security_pin_added);
		
		addPinText = (TextView)findViewById(R.id.tv_cards_add_pin);
		addPinText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    FragmentManager fm = getSupportFragmentManager();
			    // Mode 1: add pin
			    PinDialog pinDialog = PinDialog.newInstance(1);
	            if (pinDialog.getDialog() != null) {
	                pinDialog.getDialog().setCanceledOnTouchOutside(false);
	            }
			    pinDialog.show(fm, "fragment_LocalSecurityDialog");				
			}
		});
		
		changePinText = (TextView)findViewById(R.id.tv_cards_change_pin);
		changePinText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    FragmentManager fm = getSupportFragmentManager();
			    // Mode 3: change pin
			    PinDialog pinDialog = PinDialog.newInstance(3);
	            if (pinDialog.getDialog() != null) {
	                pinDialog.getDialog().setCanceledOnTouchOutside(false);
	            }
			    pinDialog.show(fm, "fragment_LocalSecurityDialog");				
			}
		});
		removePinText = (TextView)findViewById(R.id.tv_cards_remove_pin);
		removePinText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    FragmentManager fm = getSupportFragmentManager();
			    // Mode 2: remove pin
			    PinDialog pinDialog = PinDialog.newInstance(2);
	            if (pinDialog.getDialog() != null) {
	                pinDialog.getDialog().setCanceledOnTouchOutside(false);
	            }
			    pinDialog.show(fm, "fragment_LocalSecurityDialog");				
			}
		});
		
		findViewById(R.id.tv_cards_pin_forgotten).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent().setClass(CardListActivity.this, CardForgottenActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});		
		
		// Update security options
		updatePinViews();
		
	    cardList = (ListView) findViewById(R.id.lv_cards);
	    // The empty layout takes the list's place while there is no adapter or the adapter has no
	    // items, including after a zero-card reply.
	    cardList.setEmptyView(findViewById(R.id.layout_cards_empty));
	    
	    cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only clicks forwarded by CardAdapter's delete icon carry this view id; a tap on
				// the row itself passes the row view and is ignored.
				if (view.getId() == R.id.img_row_customer_card_delete) {

					CardInfo theCard = (CardInfo) parent.getItemAtPosition(position);
					confirmRemoveCard(theCard);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		// When this is the only activity in its task, MainActivity is started first so that
		// finishing does not leave the app.
		if (isTaskRoot()) {
			Intent intent = new Intent().setClass(this, MainActivity.class);
			startActivity(intent);
		}
		
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv,
				R.anim.fade_out_horiz_inv);
	}
	
	@Override
	protected void onResume() {

		super.onResume();

		// Reloads on every return to the screen, including the first start, so cards added or
		// removed elsewhere show up.
		showLoading();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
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
		case android.R.id.home:
			
			if (isTaskRoot()) {
				Intent intent = new Intent().setClass(CardListActivity.this, MainActivity.class);
				startActivity(intent);
			}
			
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv,
					R.anim.fade_out_horiz_inv);
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showLoading() {

		// Any earlier dialog is dismissed before the field is replaced, so no window is left
		// orphaned, for example when onResume runs again while a load is still showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		// Unlike showProgress, this dialog is cancelable: backing out of the load closes the whole
		// screen through the cancel listener.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv,
						R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();

		requestCards();
	}
	
	private void confirmRemoveCard(CardInfo theCard){
		// The card is kept in a field because the answer arrives later in onConfirmResult, which
		// carries only the boolean and request code 0.
		selectedCard = theCard;
		
	    android.app.FragmentManager fm = getFragmentManager();
	    ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.card_removing), getString(R.string.card_remove_sure), 0);
	    confirmDialog.show(fm, "fragment_Areyousure");			
	}
	
	@Override
	public void onConfirmResult(boolean answer, int requestCode) {

		// Only a yes answer starts the removal; any other answer does nothing.
		if (answer == true) {		
			removeCard(selectedCard);
		}
	}
	
	private void updatePinViews(){
		
		// Any non-null stored PIN shows the change and remove options, and no PIN shows the add
		// option.
		if( cardSession.getPinBuy() != null ){
			// Layouts
			addPinLayout.setVisibility(View.GONE);
			pinAddedLayout.setVisibility(View.VISIBLE);
		}else{
			// Layouts
			addPinLayout.setVisibility(View.VISIBLE);
			pinAddedLayout.setVisibility(View.GONE);
		}		
	}

	/**
	 * The passed PIN is ignored; the layout is recomputed from the preference.
	 */
	@Override
	public void onSuccess(String pin) {
		// Update views
		updatePinViews();		
	}
	
	@Override
	public void onCanceled(String pin) {
	}
	
	@Override
	public void onForgotPin() {
		// Start remember activity
		Intent intent = new Intent().setClass(CardListActivity.this, CardForgottenActivity.class);
		startActivity(intent);
		
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);		
	}
	
	void requestCards() { 

		HeaderJsonRequest jsonRequest = new HeaderJsonRequest(
				this, 
				0, 
				"https://api.shop.example/v1/wscctpv/cclisttokens", 
				null, 
				null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}						
						
						try {
							// The reply is expected to hold a "result" object with an "error" flag
							// and a "description", plus a "response" array of cards. A missing
							// "result" or "response" throws inside this try and ends in the
							// unexpected-error toast.
							JSONObject jsonResult = response.optJSONObject("result");
							boolean isError = jsonResult.optBoolean("error");

							if(isError){
								
								String error = response.optJSONObject("result").optString("description");
								showToast(error);
								
							}else{

								JSONArray cards = response.optJSONArray("response");
								
								showCards(cards);
							}	
							
						} catch (Exception e) {
							
							// The dialog was already dismissed above, so this check normally finds
							// nothing to close.
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}						
							
							showToast(getString(R.string.comm_unexpected_error));							
						}											
					}
				},
				errorListener);

		// Access the RequestQueue through your singleton class.
		VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
	}
	
	final void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	private void showCards(JSONArray cards) throws JSONException  {
		
		// With no cards, the PIN section is hidden and the stored PIN and learned flag are
		// cleared, so a later first card starts without a PIN.
		if( cards.length() == 0 ){
			securityLayout.setVisibility(View.GONE);
			
			// Remove pin
			cardSession.setPinBuy(null);	
			cardSession.setPinBuyLearned(false);
			updatePinViews();
		}else{
			securityLayout.setVisibility(View.VISIBLE);		
		}
		
	    // A fresh list and adapter replace the previous ones on every load. A JSONException from
	    // any element aborts the whole list and reaches the catch in requestCards.
	    ArrayList<CardInfo> infoAll = new ArrayList<CardInfo>();
	    
	    for (int i = 0; i < cards.length(); i++)
	    {
	         CardInfo cardInfo =  CardInfo.fromJson(cards.getJSONObject(i)); 
	         infoAll.add(cardInfo);
	    }	
	    
	    CardAdapter adapter = new CardAdapter(this, 0, infoAll);
	    cardList.setAdapter(adapter);		
	}
	
	void showProgress(String text) {
		// Unlike showLoading, this does not dismiss a previous dialog and is not cancelable, so
		// the removal dialog closes only through onRemoved or onError.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(text);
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
	
	void removeCard(CardInfo theCard){

		// Create remove user handler
		PayTpvManager removeUserHandler = new PayTpvManager(this); 
		// A new manager is created for each removal, and the server call uses the card's user id
		// and token rather than its list position.
		removeUserHandler.setRemoveListener(this); 
	  
		// Show progress
		showProgress(getString(R.string.card_removing));				
		
		// Start remove user request 
		removeUserHandler.removeUser(theCard.getIdUser(), theCard.getTokenUser());
	}
	
	@Override
	public void onRemoved() {
		// The removal dialog is closed before showLoading opens the loading one, so the list is
		// fetched again rather than edited locally.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		showLoading();		
	}
	
	@Override
	public void onError(int icpErrorCode, String errorString) {
		// On failure the list is left as it was, and the user can retry from the delete icon.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		showToast(errorString);			
	}
}
