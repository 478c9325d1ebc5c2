package com.symerix.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.analytics.AnalyticsTracker;

/**
 * Hosts ChatFragment under an Up-enabled toolbar.
 */
public class ChatActivity extends ActionBarActivity {

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.chat_title));

        if (savedInstanceState == null) {
            ChatFragment chatFragment = new ChatFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag lets the fragment be looked up again through the fragment manager.
            transaction.add(R.id.fragment_container_chat, chatFragment, "chat_fragment_tag");
            transaction.commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The screen is reported under getLocalClassName(), so renaming or moving this class
        // changes the tracked screen name.
        AnalyticsTracker.trackScreenView(this, getLocalClassName());
    }

    @Override
    public void onBackPressed() {
        // When this activity is the task root, finishing it alone would close the task.
        // MainActivity is started first so the user lands there instead.
        if (shouldExitToMain()){
            Intent intent = new Intent().setClass(ChatActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Only goes back to MainActivity when this Activity is the root of the task
     * @return exitToMain condition
     */
    private boolean shouldExitToMain() {
        return isTaskRoot();
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.

     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this
     * reason, onCreateOptionsMenu is only called the first time it is
     * shown.

     * @param menu The options menu in which you place your items.

     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.

     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

    /**
     * This hook is called when a menu item is selected in an options menu, either the bottom view
     * or the overflow menu.  You can use this method to perform the appropriate specific actions
     * or to handle the process for one of the automatic handlers where possible.  Be sure to call
     * the super class so that proper handling can take place.

     * @param item The menu item that was selected.

     * @return boolean Return true to consume this click and prevent others from executing.
     * @see #onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Up follows the same exit rule and animation as back, and returns true to consume the
            // click.
            case android.R.id.home:
                if (shouldExitToMain()){
                    Intent intent = new Intent().setClass(ChatActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
