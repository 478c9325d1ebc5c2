package com.symerix.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerix.R;
import com.twitter.oauth.TwitterOAuth;

/**
 * Link/unlink button for Twitter. It uses the same state values as FacebookLoginFragment: 0 image
 * only, 1 link, 2 unlink, 3 linking, 4 unlinking. Linking runs Twitter's OAuth 1.0a flow
 * (TwitterOAuth): a request token, the authorisation page in TwitterWebviewActivity, then the
 * access token, which goes to the listener through onTwitterLoggedIn.
 */
public class TwitterLoginFragment extends Fragment {

    /**
     * TwitterWebviewActivity returns at the first navigation after the authorisation page, which
     * is the redirect to this address carrying oauth_verifier.
     */
    private static final String CALLBACK_URL = "symerix://twitter-callback";
    /**
     * Request code of TwitterWebviewActivity.
     */
    private static final int REQUEST_AUTHORIZE = 2000;

    int state;
    /**
     * Stays null when the host activity does not implement SocialLoginListener.
     */
    SocialLoginListener listener;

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
        View view = inflater.inflate(R.layout.fragment_twitter, container, false);

        authText = view.findViewById(R.id.tv_twitter_authButton);
        authIcon = view.findViewById(R.id.img_twitter_authButton);
        authButton = view.findViewById(R.id.twitter_authButton);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same switch as the Facebook and Google buttons.
                switch (state) {
                    case 0:
                        linkTwitter();
                        break;
                    case 1:
                        setAuthState(3);
                        updateViews();

                        linkTwitter();
                        break;
                    case 2:
                        setAuthState(4);
                        updateViews();

                        unlinkTwitter();
                        break;
                }
            }
        });

        updateViews();

        return view;
    }

    /**
     * Twitter keeps no session in the app, so unlinking only tells the listener.
     */
    final void unlinkTwitter() {
        listener.onLoginCancelled();
    }

    /**
     * Asks Twitter's OAuth service for a request token and opens its authorisation page.
     */
    final void linkTwitter() {
        Uri values = Uri.parse("?" + TwitterOAuth.requestToken(CALLBACK_URL));
        String token = values.getQueryParameter("oauth_token");
        String tokenSecret = values.getQueryParameter("oauth_token_secret");
        if (token == null || tokenSecret == null || getActivity() == null) {
            onTwitterError();
            return;
        }
        // The webview hands back this intent with the verifier added, so the request token
        // travels with it.
        Intent intent = new Intent().setClass(getActivity(), TwitterWebviewActivity.class);
        intent.putExtra("URL", TwitterOAuth.authorizeUrl(token));
        intent.putExtra("oauth_token", token);
        intent.putExtra("oauth_token_secret", tokenSecret);
        startActivityForResult(intent, REQUEST_AUTHORIZE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_AUTHORIZE) {
            return;
        }
        String verifier = data != null ? data.getStringExtra("oauth_verifier") : null;
        if (resultCode != Activity.RESULT_OK || verifier == null) {
            // Back or a denied authorisation: the button goes back to its idle look.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.sign_in_cancel), Toast.LENGTH_SHORT).show();
            }
            resetState();
            return;
        }
        String response = TwitterOAuth.accessToken(data.getStringExtra("oauth_token"), verifier);
        if (response == null) {
            onTwitterError();
            return;
        }
        Uri values = Uri.parse("?" + response);
        listener.onTwitterLoggedIn(values.getQueryParameter("oauth_token"),
                values.getQueryParameter("oauth_token_secret"),
                values.getQueryParameter("user_id"),
                values.getQueryParameter("screen_name"));
    }

    private void onTwitterError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.sign_in_generic_error), Toast.LENGTH_SHORT).show();
        }
        resetState();
    }

    /**
     * A failed or cancelled link leaves the busy state 3 for the link state 1; other states stay.
     */
    private void resetState() {
        if (state == 3) {
            setAuthState(1);
            updateViews();
        }
    }

    /**
     * Sets the state of the authentication. Based on this state the UI elements changes: Button text, image, background...
     *
     * @param authState The state
     */
    public void setAuthState(int authState) {
        // Does not redraw; call updateViews afterwards.
        state = authState;
    }

    /**
     * Update the UI Elements
     */
    public void updateViews() {

        // authText is null until onCreateView runs; the state is kept and applied then.
        if (authText != null) {
            switch (state) {
                case 0:
                    // Image only
                    authIcon.setImageResource(R.drawable.selectable_login_social_twitter);
                    authIcon.setBackgroundResource(0);

                    authButton.setGravity(Gravity.CENTER);
                    authButton.setBackgroundResource(R.color.Transparent);
                    authText.setVisibility(View.GONE);
                    break;
                case 1:
                    // Image and text
                    authText.setText(R.string.social_access_link_twitter);
                    authIcon.setImageResource(R.drawable.acceso_social_twitter);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Image and text
                    authText.setText(R.string.social_access_unlink);

                    authIcon.setImageResource(R.drawable.acceso_social_twitter_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Image and text
                    authText.setText(R.string.social_access_linking);

                    authIcon.setImageResource(R.drawable.acceso_social_twitter);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Image and text
                    authText.setText(R.string.social_access_unlinking);

                    authIcon.setImageResource(R.drawable.acceso_social_twitter_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
