/*
 * Hosts the sign-up fragment and logs where registration began. When extras are present, as when
 * LoginActivity forwards a social login that still needs registration, the message and customer
 * fields go to SignUpFragment.newInstance and the provider is taken from
 * LoginActivity.lastProvider. Without extras, as when opened from the login menu, a blank fragment
 * is added and the start is logged as "Email". Up and back both finish with the reverse horizontal
 * fade.
 */
package com.symerix.login;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;

public class RegisterActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle(getString(R.string.tab_signup));

        new AppPreferences(this);

        String initMsg = null;
        String firstName = null;
        String lastName = null;
        String email = null;
        String gender = null;

        // On recreation the FragmentManager restores the fragment already added, so setup stops
        // here to avoid a second fragment and a repeated analytics event.
        if( savedInstanceState != null ){
            return;
        }

        Bundle args = getIntent().getExtras();
        if( args != null ){

            if(args.containsKey("msg")){
                initMsg = args.getString("msg");
            }

            // Absent keys become null, so the fragment receives null for any field the server left
            // out.
            firstName = args.containsKey("customer_firstname") ? args.getString("customer_firstname") : null;
            lastName = args.containsKey("customer_lastname") ? args.getString("customer_lastname") : null;
            email = args.containsKey("customer_email_address") ? args.getString("customer_email_address") : null;
            gender = args.containsKey("customer_gender") ? args.getString("customer_gender") : null;

            android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            SignUpFragment signupFragment = SignUpFragment.newInstance(initMsg, firstName, lastName, email, gender);
            fragmentTransaction.add(R.id.register_fragment_container, signupFragment);
            fragmentTransaction.commit();

            try {
                // Analytics failures are swallowed so they cannot stop the screen from opening;
                // the provider logged is the one LoginActivity set last.
                AnalyticsTracker.getInstance(this).logRegistrationInit(LoginActivity.lastProvider);
            }catch (Exception ignored){
            }

        }else{

            android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            SignUpFragment signupFragment = new SignUpFragment();
            fragmentTransaction.add(R.id.register_fragment_container, signupFragment);
            fragmentTransaction.commit();

            try {
                AnalyticsTracker.getInstance(this).logRegistrationInit("Email");
            }catch (Exception ignored){
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv,R.anim.fade_out_horiz_inv);
                // Up is consumed here after finishing with the reverse fade, matching the back
                // button.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv,R.anim.fade_out_horiz_inv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a screen view on each resume under the activity's local class name.
        com.symerix.analytics.AnalyticsTracker.trackScreenView(this,getLocalClassName());
    }

}
