package com.symerix.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.symerix.R;
import com.symerix.volley.VolleySingleton;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Link/unlink button for Twitter. It uses the same state values as FacebookLoginFragment: 0 image
 * only, 1 link, 2 unlink, 3 linking, 4 unlinking. Linking runs the OAuth 1.0a flow: a request
 * token, the authorisation page in TwitterWebviewActivity, then the access token, which goes to
 * the listener through onTwitterLoggedIn.
 */
public class TwitterLoginFragment extends Fragment {

    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    private static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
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
     * Asks for a request token and opens its authorisation page.
     */
    final void linkTwitter() {
        Map<String, String> oauthParams = new TreeMap<>();
        oauthParams.put("oauth_callback", CALLBACK_URL);
        sendSigned(REQUEST_TOKEN_URL, oauthParams, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Uri values = Uri.parse("?" + response);
                String token = values.getQueryParameter("oauth_token");
                String tokenSecret = values.getQueryParameter("oauth_token_secret");
                if (token == null || tokenSecret == null || getActivity() == null) {
                    onTwitterError();
                    return;
                }
                // The webview hands back this intent with the verifier added, so the request
                // token travels with it.
                Intent intent = new Intent().setClass(getActivity(), TwitterWebviewActivity.class);
                intent.putExtra("URL", AUTHENTICATE_URL + "?oauth_token=" + token);
                intent.putExtra("oauth_token", token);
                intent.putExtra("oauth_token_secret", tokenSecret);
                startActivityForResult(intent, REQUEST_AUTHORIZE);
            }
        });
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
        Map<String, String> oauthParams = new TreeMap<>();
        oauthParams.put("oauth_token", data.getStringExtra("oauth_token"));
        oauthParams.put("oauth_verifier", verifier);
        sendSigned(ACCESS_TOKEN_URL, oauthParams, data.getStringExtra("oauth_token_secret"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Uri values = Uri.parse("?" + response);
                String token = values.getQueryParameter("oauth_token");
                String tokenSecret = values.getQueryParameter("oauth_token_secret");
                if (token == null || tokenSecret == null) {
                    onTwitterError();
                    return;
                }
                listener.onTwitterLoggedIn(token, tokenSecret,
                        values.getQueryParameter("user_id"),
                        values.getQueryParameter("screen_name"));
            }
        });
    }

    /**
     * POSTs to url with an OAuth 1.0a (HMAC-SHA1) Authorization header built from oauthParams.
     */
    private void sendSigned(final String url, Map<String, String> oauthParams, String tokenSecret,
                            Response.Listener<String> listener) {
        oauthParams.put("oauth_consumer_key", CONSUMER_KEY);
        oauthParams.put("oauth_nonce", String.valueOf(Math.abs(new SecureRandom().nextLong())));
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");

        final String header;
        try {
            StringBuilder paramString = new StringBuilder();
            for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
                if (paramString.length() > 0) {
                    paramString.append('&');
                }
                paramString.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            String baseString = "POST&" + encode(url) + "&" + encode(paramString.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
            oauthParams.put("oauth_signature",
                    Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));

            StringBuilder headerBuilder = new StringBuilder("OAuth ");
            for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
                if (headerBuilder.length() > 6) {
                    headerBuilder.append(", ");
                }
                headerBuilder.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
            }
            header = headerBuilder.toString();
        } catch (Exception e) {
            onTwitterError();
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onTwitterError();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", header);
                return headers;
            }
        };
        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /**
     * Percent-encoding as OAuth 1.0a requires it (RFC 3986).
     */
    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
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
