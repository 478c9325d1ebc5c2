/*
 * Hosts invoice addresses and invoices as tabs in a CustomViewPager linked to a SlidingTabLayout.
 * onCreate builds both fragments, hands them to InvoicesPagerAdapter and links the tab strip to
 * the pager. Back and home both finish with the reverse horizontal fade.
 */
package com.symerix.account.invoices;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;

public class InvoicesActivity extends BaseSymerixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.account_title));
        actionBar.setSubtitle(getString(R.string.invoices_subtitle));

        // Built with the plain constructor, so the addresses fragment receives no arguments and
        // shows its create button.
        InvoiceAddressesFragment addressesFragment = new InvoiceAddressesFragment();
        InvoicesFragment invoicesFragment = new InvoicesFragment();

        InvoicesPagerAdapter pagerAdapter = new InvoicesPagerAdapter(this, getSupportFragmentManager(), addressesFragment, invoicesFragment);

        final CustomViewPager pager = (CustomViewPager) findViewById(R.id.addresses_invoices_viewpager);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(10);
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.addresses_invoices_sliding_tabs);
        tabs.setDistributeEvenly(true); // make them as wide as the screen
        tabs.setSelectedTextColor(getResources().getColor(R.color.Pink1)); // selected color
        // The colorizer returns the same colour for every position, so all tab indicators match.
        tabs.setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.Pink5);
            }
        });
        tabs.setViewPager(pager);

    }//oncreate


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Hides the cart and chat items; both ids must exist in the menu or the setVisible calls fail
     * on null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemToHide = menu.findItem(R.id.action_cart);
        itemToHide.setVisible(false);
        itemToHide = menu.findItem(R.id.action_chat);
        itemToHide.setVisible(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home finishes with the reverse fade, yet every item, home included, is also passed to the
     * base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
