/*
 * Hosts the Google link/unlink button and runs the account and token flow behind it. Linking
 * starts the system account chooser with request 1000; on success the chosen account name is kept
 * and requestToken runs GoogleTokenTask, whose auth exceptions come back through onAuthError to
 * GoogleAuthErrorHandler and may lead to request 1001, which requests the token again. Unlinking
 * reads the stored token from AppPreferences and either runs ClearGoogleTokenTask or calls the
 * listener at once. The int state is drawn by updateViews, which has to follow each setAuthState.
 */
package com.symerix.login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.prefs.AppPreferences;

public class GooglePlusFragment extends Fragment {

    /**
     * 0 icon only, 1 link, 2 unlink, 3 linking and 4 unlinking; 3 and 4 disable the button, and
     * onActivityResult moves 3 back to 1 when the chooser or recovery screen returns without
     * RESULT_OK.
     */
    int state;
    /**
     * Set in onAttach when the host implements SocialLoginListener; unlinkGoogle,
     * ClearGoogleTokenTask and GoogleTokenTask all call it.
     */
    SocialLoginListener listener;
    /**
     * Created in onCreateView; unlinkGoogle and ClearGoogleTokenTask read and write the Google
     * token through it, so both run only after the view was created.
     */
    AppPreferences tokenStore;
    /**
     * Set by a successful chooser result and reused when request 1001 succeeds, so the second
     * token request is for the same account.
     */
    private String accountName;

    private TextView authText;
    private ImageView authIcon;
    private LinearLayout authButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SocialLoginListener) activity;
        } catch (ClassCastException e) {
            // Isn't necessary to do anything in this case
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gplus, container, false);
        tokenStore = new AppPreferences(getActivity());

        authText = view.findViewById(R.id.tv_gplus_authButton);
        authIcon = view.findViewById(R.id.img_gplus_authButton);
        authButton = view.findViewById(R.id.gplus_authButton);
        authButton.setOnClickListener(new GooglePlusButtonClickListener(this));

        updateViews();

        return view;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        // 1000 is the account chooser started by linkGoogle, and 1001 is the recovery screen
        // started by GoogleAuthErrorHandler. Other codes are ignored; a non-OK result for either
        // returns a linking button to the link state.
        switch (request) {
            case 1000:
                if (response == Activity.RESULT_OK) {
                    // On RESULT_OK the chooser's intent carries the chosen name under
                    // AccountManager.KEY_ACCOUNT_NAME.
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    requestToken();
                } else if (state == 3) {
                    setAuthState(1);
                    updateViews();
                }
                break;
            case 1001:
                if (response == Activity.RESULT_OK) {
                    // No account is chosen here; requestToken reuses accountName from the earlier
                    // chooser result.
                    requestToken();
                } else if (state == 3) {
                    setAuthState(1);
                    updateViews();
                }
                break;
        }
    }

    final void unlinkGoogle() {
        final String currentToken = tokenStore.getTokenGoogle();

        // An empty stored token means nothing to clear: the listener is told at once and no task
        // runs.
        if (!currentToken.matches("")) {
            ClearGoogleTokenTask clearGoogleTokenTask = new ClearGoogleTokenTask(this,
                    currentToken);
            // The task empties the stored token and calls onLoginStarted when it finishes, so both
            // branches end in the same listener call.
            clearGoogleTokenTask.execute((Void) null);
        } else {
            listener.onLoginStarted();
        }
    }

    final void linkGoogle() {

        // Limits the chooser to accounts of type com.google; the true argument makes it prompt
        // even when only one such account exists.
        Intent intent = AccountManager.newChooseAccountIntent(null,
                null,
                new String[]{
                        "com.google"
                },
                true,
                null,
                null, null, null);

        // onActivityResult matches request code 1000 to read the chosen account.
        startActivityForResult(intent, 1000);
    }

    private void requestToken() {
        // With no chosen account the chooser is started again instead of asking for a token.
        if (accountName == null) {
            linkGoogle();
        } else {
            // The scope string is oauth2: followed by three space-separated scope URLs.
            GoogleTokenTask currentTask = new GoogleTokenTask(this,
                    getActivity(), accountName,
                    "oauth2:" + "https://www.googleapis.com/auth/plus.login" + " " + "https://www.googleapis.com/auth/plus.profile.emails.read" + " " + "https://www.googleapis.com/auth/userinfo.profile");
            // The empty array is unused: doInBackground works from the values given to the
            // constructor.
            currentTask.execute(new String[0]);
        }
    }

    void onAuthError(final Exception e) {
        // GoogleTokenTask calls this from its background thread, so the handler is posted to the
        // UI thread before it touches any view or starts an activity.
        getActivity().runOnUiThread(new GoogleAuthErrorHandler(this, e));
    }

    /**
     * Sets the state of the authentication. Based on this state the UI elements changes: Button text, image, background...
     *
     * @param authState The state
     */
    public void setAuthState(int authState) {
        // Only stores the value; callers follow with updateViews, as GooglePlusButtonClickListener
        // and onActivityResult do.
        state = authState;
    }

    /**
     * Update the UI Elements
     */
    public void updateViews() {

        // authText is null until onCreateView, so earlier calls only record the state, which
        // onCreateView then draws.
        if (authText != null) {
            switch (state) {
                case 0:
                    // Image only
                    authIcon.setImageResource(R.drawable.selectable_login_social_google);
                    // Resource id 0 removes any background left on the icon.
                    authIcon.setBackgroundResource(0);

                    authButton.setGravity(Gravity.CENTER);
                    authButton.setBackgroundResource(R.color.Transparent);
                    authText.setVisibility(View.GONE);
                    break;
                case 1:
                    // Image and text
                    authText.setText(R.string.social_access_link_google);
                    authIcon.setImageResource(R.drawable.acceso_social_google);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Image and text
                    authText.setText(R.string.social_access_unlink);

                    authIcon.setImageResource(R.drawable.acceso_social_google_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Image and text
                    authText.setText(R.string.social_access_linking);

                    authIcon.setImageResource(R.drawable.acceso_social_google);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    // The busy states disable the button, blocking taps until onActivityResult or
                    // another caller sets a new state.
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Image and text
                    authText.setText(R.string.social_access_unlinking);

                    authIcon.setImageResource(R.drawable.acceso_social_google_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
