/*
 * Shows a fixed list of seven help topics and opens the chosen one in GuideDetailsActivity.
 * onCreate sets up the toolbar with an up button, then populateList builds GuideItem entries whose
 * URLs come from StaticWebUrls pages 2 through 8. A row tap sends the whole list plus the tapped
 * index, so the details screen can offer every topic in its own selector. Back and the up button
 * both finish with the reverse horizontal fade.
 */
package com.symerix.guide;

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
import com.symerix.R;
import com.symerix.staticweb.StaticWebUrls;

import java.util.ArrayList;

public class GuideActivity extends BaseSymerixActivity {


    private ListView listView;

    /**
     * Filled by populateList and read by the click listener, which puts it into the details
     * intent; Bundle.putSerializable accepts it because ArrayList and GuideItem are both
     * Serializable.
     */
    ArrayList<GuideItem> guideItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.guide_title));

        listView = (ListView) findViewById(R.id.lv_guide);

        populateList();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the cart and chat entries of the menu built by the superclass; returning true
        // keeps the menu shown.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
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
                // Finishes with the reverse fade, then still passes the item on to the superclass.
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateList(){
        guideItems = new ArrayList<GuideItem>();
        // Row order here is the index sent as "pos"; for example, tapping the third row sends 2,
        // which the details spinner maps back to the payment methods page.
        guideItems.add(new GuideItem(getString(R.string.guide_how_to_buy), StaticWebUrls.getPageUrl(2)));
        guideItems.add(new GuideItem(getString(R.string.guide_general_information), StaticWebUrls.getPageUrl(3)));
        guideItems.add(new GuideItem(getString(R.string.guide_payment_methods), StaticWebUrls.getPageUrl(4)));
        guideItems.add(new GuideItem(getString(R.string.guide_shipping_returns), StaticWebUrls.getPageUrl(5)));
        guideItems.add(new GuideItem(getString(R.string.guide_points_program), StaticWebUrls.getPageUrl(6)));
        guideItems.add(new GuideItem(getString(R.string.guide_billing), StaticWebUrls.getPageUrl(7)));
        guideItems.add(new GuideItem(getString(R.string.guide_vipcard), StaticWebUrls.getPageUrl(8)));

        // ArrayAdapter fills tv_row_simple_item with each item's toString, which GuideItem returns
        // as its title.
        ArrayAdapter<GuideItem> listAdapter = new ArrayAdapter<GuideItem>(GuideActivity.this, R.layout.row_simple_list_item,R.id.tv_row_simple_item, guideItems);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent().setClass(GuideActivity.this,GuideDetailsActivity.class);
                Bundle extras = new Bundle();
                // GuideDetailsActivity reads these "options" and "pos" keys, so the names must
                // match there.
                extras.putSerializable("options",guideItems);
                extras.putInt("pos",position);
                i.putExtras(extras);
                startActivity(i);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        });

    }


}
