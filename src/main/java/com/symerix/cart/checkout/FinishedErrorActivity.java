/*
 * Shows the purchase-failure screen with the purchase title and an error subtitle in the toolbar.
 * The system back button and the toolbar's up arrow both lead back to CheckOutActivity. Both exits
 * start checkout, finish this screen and play the reverse horizontal fade.
 */
package com.symerix.cart.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;

/**
 * Show the purchase error screen to the user
 *
 */
public class FinishedErrorActivity extends BaseSymerixActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finished_error);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // back button in toolbar
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(getString(R.string.purchase_title));
        ab.setSubtitle(getString(R.string.purchase_finish_title_error));

    }


    @Override
    public void onBackPressed() {

        // Back opens CheckOutActivity instead of only popping the stack, and finish() then removes
        // this screen so back from checkout cannot land here again.
        startActivity(new Intent().setClass(FinishedErrorActivity.this, CheckOutActivity.class));
        finish();

        // Called after finish() so the reverse fade replaces the default exit transition.
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);

    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem cartItem = (MenuItem) menu.findItem(R.id.action_cart);
        // The cart action is hidden on this screen, and returning true keeps the menu displayed.
        cartItem.setVisible(false);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean toReturn;

        switch (item.getItemId()) {
            case android.R.id.home:

                // The up arrow takes the same route as onBackPressed, so both exits behave alike.
                startActivity(new Intent().setClass(FinishedErrorActivity.this, CheckOutActivity.class));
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


}
