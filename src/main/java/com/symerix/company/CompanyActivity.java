/*
 * Shows the company information screen: a toolbar with an up button and a list of four fixed
 * options. Tapping an option opens the guide, one of two static web pages or the license screen.
 * onCreate sets the layout and toolbar, then populateOptions fills the list and attaches the click
 * handler. The click positions follow the order in which the labels are added, so the two must
 * change together. Static pages go through openStaticPage, which passes the title and URL as
 * extras, and leaving by back or the home button finishes with the inverse fade.
 */
package com.symerix.company;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symerix.BaseSymerixActivity;
import com.symerix.LicenseActivity;
import com.symerix.R;
import com.symerix.guide.GuideActivity;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;

import java.util.ArrayList;
import java.util.List;

/**
 * Main acitivty for company > information
 * 
 */
public class CompanyActivity extends BaseSymerixActivity {

	/**
	 * Filled once by populateOptions; positions 0 to 3 match the labels added there, in that
	 * order.
	 */
	private ListView optionsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_company);

		// Setting custom toolbar
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);    
        ab.setTitle(getString(R.string.company_title));
        
        this.optionsList = (ListView)this.findViewById(R.id.lv_company);
        
        // Must run after optionsList is looked up, since populateOptions sets the adapter and
        // click listener on it.
        this.populateOptions();
	}
	
	@Override
	public void onBackPressed() {
	    this.finish();
	    // The inverse fade pair plays on leaving, mirroring the forward pair used when this list
	    // opens another screen.
	    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	    // The menu must contain action_cart and action_chat items; if findItem returned null, the
	    // setVisible calls below would throw a NullPointerException.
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
		// Home (up) behaves like back: it finishes with the inverse transition, and the item is
		// still passed on to the superclass afterwards.
		case android.R.id.home:		
			this.finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Populate options list
	 */
	private void populateOptions() {
		List<String> values = new ArrayList<String>();
	   
		values.add(this.getString(R.string.drawer_guide));
		values.add(this.getString(R.string.company_option_best_price));
		values.add(this.getString(R.string.company_option_conditions));
		values.add(this.getString(R.string.company_option_open_source_libs));
		   
		// Each label is shown in the tv_row_simple_item text view of the row_simple_list_item
		// layout.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_simple_list_item, R.id.tv_row_simple_item, values);
	   
		optionsList.setAdapter(adapter);

		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

           	String url;
        	   Intent intent;
               
               // The cases rely on the add order above: a tap on the third row (position 2) opens
               // static page 0 under the conditions title.
               switch (position) {
               case 0:
            	   intent = new Intent().setClass(CompanyActivity.this, GuideActivity.class);
            	   startActivity(intent);
            	   overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            	   break;
               case 1:
            	   // The page index does not follow row order: best price is index 1 in
            	   // StaticWebUrls, while conditions below uses index 0.
            	   url = StaticWebUrls.getPageUrl(1);
            	   openStaticPage(getString(R.string.company_option_best_price), url);
            	   break;
               case 2:
            	   url = StaticWebUrls.getPageUrl(0);
            	   openStaticPage(getString(R.string.company_option_conditions), url);
            	   break;
               case 3:
            	   intent = new Intent().setClass(CompanyActivity.this, LicenseActivity.class);
            	   startActivity(intent);
            	   overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
               default:
                   break;
               }
            } 
       });
	}
	
	/**
	 * Open an static web page
	 * 
	 * @param title Page title
	 * @param url Page URL
	 */
	private void openStaticPage(String title, String url) {
		// The extras use the keys "url" and "title", the same keys WeCallActivity uses when it
		// opens this screen for its terms page.
		Intent intent = new Intent().setClass(CompanyActivity.this, StaticWebActivity.class);
		 Bundle extras = new Bundle();
		 extras.putString("url", url);
		 extras.putString("title", title);
		 intent.putExtras(extras);
		 startActivity(intent);
		 overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
	}
}
