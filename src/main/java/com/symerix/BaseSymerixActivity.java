/*
 * Base activity that gives its subclasses the chat and cart badges, push and deeplink launch
 * bookkeeping, and screen tracking. onCreate reads the launch extras, sends a Pushwoosh stat
 * request when a push hash is present, and records the list source and position. Between onResume
 * and onPause it registers a chat broadcast receiver and tells the chat service whether the UI is
 * in front. A state-3 broadcast redraws the chat badge with animation and vibration.
 * onCreateOptionsMenu stores the menu in optionsMenu for the receiver, and onPrepareOptionsMenu
 * redraws both badges from AppPreferences counts.
 */
package com.symerix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerix.analytics.AnalyticsTracker;
import com.symerix.cart.CartActivity;
import com.symerix.chat.ChatActivity;
import com.symerix.chat.ChatFragment;
import com.symerix.chat.ChatReceiver;
import com.symerix.prefs.AppPreferences;
import com.pushwoosh.internal.request.PushStatRequest;
import com.pushwoosh.internal.request.RequestManager;

public class BaseSymerixActivity extends ActionBarActivity {

    protected Toolbar toolbar;
    /**
     * Stays null until onCreateOptionsMenu runs.
     */
    Menu optionsMenu;

    public boolean openedFromPush = false;
    public boolean openedFromDeeplink = false;
    public String listSource = null;
    public int listPosition = 0;

    private ChatReceiver chatReceiver = new ChatReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra defaults to 3, so such broadcasts also refresh the badge;
            // every other state value is ignored.
            int connectionState = intent.getIntExtra("state", 3);
            switch (connectionState) {
                case 3:
                    updateChatBadge(optionsMenu, true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Reports the push open to Pushwoosh using the hash that the launching intent carried.
            if (bundle.containsKey("pushwoosh_hash")) {
                String pushHash = bundle.getString("pushwoosh_hash");
                PushStatRequest statRequest = new PushStatRequest(pushHash);
                RequestManager.sendRequest(getApplication(), statRequest);
            }
            // Both keys are required; if only one is present, the defaults null and 0 remain.
            if (bundle.containsKey("list_source") && bundle.containsKey("list_position")) {
                listSource = bundle.getString("list_source");
                listPosition = bundle.getInt("list_position");
                // matches() must match the whole string, and these literals contain no regex
                // metacharacters, so this acts as an exact comparison.
                if (listSource.matches("Deeplink List")) {
                    openedFromDeeplink = true;
                }
                if (listSource.matches("Push Notification List")) {
                    openedFromPush = true;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view named after this activity's class on every resume.
        AnalyticsTracker.trackScreenView(this, getLocalClassName());

        // 0 while an activity is in the foreground, 1 while it is paused
        if (ChatFragment.chatService != null) {
            ChatFragment.chatService.setUiState(0);
        }

        // Registered here and unregistered in onPause, so badge broadcasts are only handled while
        // this activity is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nubo.symerix.chatbroadcast");
        registerReceiver(chatReceiver, intentFilter);

        // Forces onPrepareOptionsMenu to run again, so the badges show counts that changed while
        // the activity was away.
        invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (ChatFragment.chatService != null) {
            ChatFragment.chatService.setUiState(1);
        }

        unregisterReceiver(chatReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only menus that contain these items get badges, so subclasses with other menus skip
        // them.
        if (menu.findItem(R.id.action_chat) != null) {
            updateChatBadge(menu, false);
        }
        if (menu.findItem(R.id.action_cart) != null) {
            updateCartBadge(menu, false);
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.symerix_base_menu, menu);
        // Kept so the chat receiver can update the badge outside the menu callbacks.
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is ignored; returning true marks every item as handled, including ids
        // not listed below.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_chat:
                Intent intent = new Intent().setClass(this, ChatActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                break;
            case R.id.action_cart:
                Intent intent2 = new Intent().setClass(this, CartActivity.class);
                startActivity(intent2);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                break;
        }
        return true;
    }

    /**
     * Reads the cart count from AppPreferences; a count of 3, for example, makes the badge visible
     * with the text "3". vibrate only animates the number. A count of 0 leaves the badge as it was
     * rather than hiding it.
     */
    public void updateCartBadge(final Menu menu, boolean vibrate) {

        AppPreferences prefs = new AppPreferences(this);
        final MenuItem item = menu.findItem(R.id.action_cart);
        RelativeLayout actionView = (RelativeLayout) MenuItemCompat.getActionView(item);
        if (actionView != null) {
            if (prefs.getCartNumItems() > 0) {
                TextView textView = (TextView) actionView.findViewById(R.id.tv_cart_number);
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(prefs.getCartNumItems()));
                if (vibrate) {
                    Animation updateAnimation = AnimationUtils.loadAnimation(this, R.anim.cart_update_anim);
                    textView.startAnimation(updateAnimation);
                }
            }
            // A custom action view takes clicks away from its menu item, so each click is
            // forwarded through performIdentifierAction to reach onOptionsItemSelected.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                }
            });
        }
    }

    /**
     * Follows the same flow as updateCartBadge but uses the chat count. It also forces the chat
     * item visible, and when vibrate is set it animates the whole action view and vibrates for 500
     * ms.
     */
    void updateChatBadge(final Menu menu, boolean vibrate) {

        AppPreferences prefs = new AppPreferences(this);
        final MenuItem menuItem = menu.findItem(R.id.action_chat);
        menuItem.setVisible(true);
        RelativeLayout actionView = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        if (actionView != null) {
            if (prefs.getChatNumMessages() > 0) {
                TextView textView = (TextView) actionView.findViewById(R.id.tv_chat_number);
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(prefs.getChatNumMessages()));
                if (vibrate) {
                    Animation updateAnimation = AnimationUtils.loadAnimation(this, R.anim.chat_update_anim);
                    actionView.startAnimation(updateAnimation);
                    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    v.vibrate(500);
                }
            }
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(menuItem.getItemId(), 0);
                }
            });
        }
    }


}
