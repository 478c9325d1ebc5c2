/*
 * Shows the account settings screen as a list of four options, each of which opens its own
 * activity when tapped. onCreate sets up the layout, the toolbar with an up button and the list
 * view. onResume then calls loadOptions, which rebuilds the option list, its adapter and the click
 * listener. The click handler picks a destination by row position, so the order of the adds in
 * loadOptions decides which screen each row opens. Back and the up button both finish with reverse
 * animations that mirror the forward ones used when opening a sub-screen.
 */
package com.symerix.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.account.access.AccessActivity;
import com.symerix.account.newsletters.NewslettersActivity;
import com.symerix.account.ntaddresses.NTAddressesActivity;
import com.symerix.account.paytpvcards.CardListActivity;
import com.symerix.prefs.AppPreferences;

import java.util.ArrayList;

public class AccountSettingsActivity extends BaseSymerixActivity {

	private ActionBar actionBar;
	private AppPreferences accountService;

	private ArrayList<AccountOption> options;
	private OptionsAdapter optionsAdapter;
	private ListView optionsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);	
		accountService = new AppPreferences( this );
		
		// toolbar is not declared in this class, so it is a field inherited from
		// BaseSymerixActivity.
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the
		// screen the same way as back.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(getString(R.string.account_option_settings_cap));
		
		optionsList = (ListView)findViewById(R.id.lv_account_options);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the list, adapter and listener are rebuilt
		// each time, not only on first creation.
		loadOptions();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Must come right after finish so the inverse slide replaces the default exit animation.
		overridePendingTransition( R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv );
	}
	
	/** Load all options */
	private void loadOptions(){
		// Add order fixes the row positions 0 to 3 that the switch below relies on; inserting or
		// reordering an option means renumbering those cases.
		options = new ArrayList<AccountOption>();
		options.add( new AccountOption(getString(R.string.account_option_access), R.drawable.ic_usuario_list) );
		options.add( new AccountOption(getString(R.string.account_option_addresses), R.drawable.ic_direcciones_list) );
		options.add( new AccountOption(getString(R.string.account_option_cards), R.drawable.ic_credit_cards) );
		options.add( new AccountOption(getString(R.string.account_option_news), R.drawable.ic_boletin_list) );
		
		optionsAdapter = new OptionsAdapter( AccountSettingsActivity.this, options );
		optionsList.setAdapter(optionsAdapter);
		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the row index, so tapping the third row gives position 2 and opens
                // CardListActivity; a position outside 0 to 3 matches no case and does nothing.
                switch( position ){
                    case 0:
                        //ACCESS
                        Intent accountIntent = new Intent().setClass( AccountSettingsActivity.this, AccessActivity.class );
                        startActivity( accountIntent );
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                        break;
                    case 1:
                        //ADDRESSES
                        Intent addressListIntent = new Intent().setClass( AccountSettingsActivity.this, NTAddressesActivity.class );
                        startActivity( addressListIntent );
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                        break;
                    case 2:
                        //CARDS
                        Intent cardListIntent = new Intent().setClass( AccountSettingsActivity.this, CardListActivity.class );
                        startActivity( cardListIntent );
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

                        break;
                    case 3:
                        //NEWSLETTER
                        Intent newIntent = new Intent().setClass( AccountSettingsActivity.this, NewslettersActivity.class );
                        startActivity( newIntent );
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                        break;
                }

            }
        });
		
	}
	
	@Override
	public boolean onCreateOptionsMenu( android.view.Menu menu ) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both items must exist in the menu prepared by the base class, because findItem's result
		// is used without a null check.
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home is handled like back, then the item is still passed on to the superclass.
				finish();
				overridePendingTransition( R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv );
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
