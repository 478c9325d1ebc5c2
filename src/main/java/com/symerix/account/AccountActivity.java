/*
 * Builds a fixed list of twelve account rows and sends each tap, by its position, either to a
 * screen or to logout. onCreate sets up the toolbar and finds the ListView once. onResume then
 * rebuilds the rows, the adapter and the click listener, so the list view must already be set when
 * it runs. The AppPreferences instance is shared by the favourites count shown in the list and by
 * the logout that clears it. Rows open their screens with a forward fade, while back and up close
 * this screen with the inverse fade.
 */
package com.symerix.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.account.favourites.FavouritesActivity;
import com.symerix.account.inbox.InboxActivity;
import com.symerix.account.invoices.InvoicesActivity;
import com.symerix.account.ntcard.NTCardActivity;
import com.symerix.account.orders.OrderListActivity;
import com.symerix.account.points.PointsActivity;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.account.reviews.CustomerReviewsActivity;
import com.symerix.account.tickets.TicketsActivity;
import com.symerix.account.vipcard.VipcardActivity;
import com.symerix.prefs.AppPreferences;

import java.util.ArrayList;

/**
 * Account menu of a logged-in customer, opened from the drawer header. Each row opens its own
 * screen; the last one logs out.
 */
public class AccountActivity extends BaseSymerixActivity {

	/**
	 * Created in onCreate, so it is ready before the first onResume calls loadOptions; it supplies
	 * the favourites count and is cleared on logout.
	 */
	private AppPreferences accountService;

	/**
	 * Replaced by a new list on every loadOptions call; the adapter shows it and the click
	 * position indexes it.
	 */
	private ArrayList<AccountOption> options;
	private OptionsAdapter optionsAdapter;
	/**
	 * Found once in onCreate; loadOptions only swaps its adapter and listener.
	 */
	private ListView optionsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		accountService = new AppPreferences( this );

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		// setSupportActionBar installs the toolbar, which getSupportActionBar returns on the next
		// line.
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(getString(R.string.account_title));

		optionsList = (ListView)findViewById(R.id.lv_account_options);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the favourites badge follows changes made in other screens.
		loadOptions();
	}

	@Override
	public void onBackPressed() {
		finish();
		// The transition override follows finish so that closing plays the inverse fade, the same
		// one used by the up button and by logout.
		overridePendingTransition( R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv );
	}

	/** Load all options */
	private void loadOptions(){
		// This order defines the positions the click switch relies on, so reordering rows means
		// updating the switch cases.
		options = new ArrayList<AccountOption>();
		options.add( new AccountOption(getString(R.string.account_option_orders), R.drawable.ic_account_orders) );
		options.add( new AccountOption(getString(R.string.account_option_invoices), R.drawable.ic_account_invoices) );
		options.add( new AccountOption(getString(R.string.account_option_reviews), R.drawable.ic_account_reviews) );
		options.add( new AccountOption(getString(R.string.account_option_tickets), R.drawable.ic_account_tickets) );
		options.add( new AccountOption(getString(R.string.account_option_inbox), R.drawable.ic_account_inbox) );
		// Only the favourites row gets a third argument, the count read from preferences on each
		// rebuild, so it reflects changes made while other screens were open.
		options.add( new AccountOption(getString(R.string.account_option_favourites), R.drawable.fav_listado, accountService.getNumFavourites()) );
		options.add( new AccountOption(getString(R.string.account_option_points), R.drawable.ic_account_points) );
		options.add( new AccountOption(getString(R.string.account_option_vipcard), R.drawable.tarjeta_azul) );
		options.add( new AccountOption(getString(R.string.account_option_ntcard), R.drawable.tarjeta_gris) );
		options.add( new AccountOption(getString(R.string.account_option_referrals), R.drawable.ic_account_referrals) );
		options.add( new AccountOption(getString(R.string.account_option_settings_cap), R.drawable.menu_configuracion) );
		options.add( new AccountOption(getString(R.string.account_option_logout), R.drawable.ic_account_logout) );

		// Each resume installs a fresh adapter and listener in place of the previous ones, so no
		// stale rows or handlers remain.
		optionsAdapter = new OptionsAdapter( AccountActivity.this, options );
		optionsList.setAdapter(optionsAdapter);
		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the order in loadOptions.
                switch( position ){
                    // For example, tapping the sixth row gives position 5 and opens
                    // FavouritesActivity. There is no default case, so a position without a case
                    // does nothing.
                    case 0:
                        open( OrderListActivity.class );
                        break;
                    case 1:
                        open( InvoicesActivity.class );
                        break;
                    case 2:
                        open( CustomerReviewsActivity.class );
                        break;
                    case 3:
                        open( TicketsActivity.class );
                        break;
                    case 4:
                        open( InboxActivity.class );
                        break;
                    case 5:
                        open( FavouritesActivity.class );
                        break;
                    case 6:
                        open( PointsActivity.class );
                        break;
                    case 7:
                        open( VipcardActivity.class );
                        break;
                    case 8:
                        open( NTCardActivity.class );
                        break;
                    case 9:
                        open( ReferralsActivity.class );
                        break;
                    case 10:
                        open( AccountSettingsActivity.class );
                        break;
                    case 11:
                        logOut();
                        break;
                }

            }
        });

	}

	/**
	 * Starts the screen on top without finishing this one, so back returns here and onResume
	 * rebuilds the list.
	 */
	private void open( Class<?> screen ){
		Intent intent = new Intent().setClass( AccountActivity.this, screen );
		startActivity( intent );
		overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}

	/**
	 * Clears the session as MainActivity does and goes back to a fresh main screen, whose drawer
	 * header then shows the logged-out state.
	 */
	private void logOut(){
		// Preferences are cleared before MainActivity starts, so the new main screen reads the
		// logged-out state.
		accountService.clear();
		Intent intent = new Intent().setClass( AccountActivity.this, MainActivity.class );
		// CLEAR_TOP closes the activities above a running MainActivity in the task, so this screen
		// and anything stacked on it do not stay behind it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity( intent );
		finish();
		overridePendingTransition( R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv );
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Cart and chat actions are hidden on this screen; returning true keeps the menu
		// displayed.
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow acts like back: it finishes this screen with the inverse fade, then
				// still passes the item to the superclass for its return value.
				finish();
				overridePendingTransition( R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv );
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
