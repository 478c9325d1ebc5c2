// Stand-in for Twitter's OAuth 1.0a sign-in service (api.twitter.com/oauth/*). There is no Twitter
// provider here: a request token is issued at once, and the access token is the user handed in
// through setUser. The authorisation page itself is played by handing TwitterWebviewActivity's
// WebViewClient the URL that the page redirects to once the user answers (callbackUrl).
package com.twitter.oauth;

import java.util.HashMap;
import java.util.Map;

public final class TwitterOAuth {

    /** Twitter's authorisation page. */
    public static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";

    private static String[] handedInUser;
    private static int issued;
    private static final Map<String, String> callbacks = new HashMap<String, String>();
    private static final Map<String, String> verifiers = new HashMap<String, String>();

    private TwitterOAuth() {
    }

    /** Hands in the user who approves the next authorisations (null token: the user denies them). */
    public static synchronized void setUser(String token, String tokenSecret, String userId, String screenName) {
        handedInUser = token == null ? null : new String[]{token, tokenSecret, userId, screenName};
    }

    /** A request token for the callback, as the service answers it (form-encoded). */
    public static synchronized String requestToken(String callbackUrl) {
        String token = "request-" + (++issued);
        callbacks.put(token, callbackUrl);
        return "oauth_token=" + token + "&oauth_token_secret=request-secret-" + issued + "&oauth_callback_confirmed=true";
    }

    /** The authorisation page of a request token. */
    public static String authorizeUrl(String requestToken) {
        return AUTHENTICATE_URL + "?oauth_token=" + requestToken;
    }

    /**
     * Where the authorisation page of the request token sends the browser once the user answers:
     * the callback with a verifier when a user is handed in, else with "denied".
     */
    public static synchronized String callbackUrl(String requestToken) {
        String callback = callbacks.get(requestToken);
        if (handedInUser == null) {
            return callback + "?denied=" + requestToken;
        }
        String verifier = "verifier-" + requestToken;
        verifiers.put(requestToken, verifier);
        return callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
    }

    /**
     * Exchanges an approved request token and its verifier for the user's access token
     * (form-encoded, with user_id and screen_name), or null when they do not match.
     */
    public static synchronized String accessToken(String requestToken, String verifier) {
        if (verifier == null || !verifier.equals(verifiers.remove(requestToken)) || handedInUser == null) {
            return null;
        }
        return "oauth_token=" + handedInUser[0] + "&oauth_token_secret=" + handedInUser[1]
                + "&user_id=" + handedInUser[2] + "&screen_name=" + handedInUser[3];
    }
}
