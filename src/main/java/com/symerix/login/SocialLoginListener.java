package com.symerix.login;

/**
 * Implemented by the activity hosting the Facebook, Google+ and Twitter login fragments. The
 * fragments report their results through it.
 */
public interface SocialLoginListener {

    void onLoginStarted();

    void onLoginError(String errorMessage);

    void onLoginCancelled();

    void onLinkRequested();

    void onLoginMessage(String resultMessage);

    void onTwitterLoggedIn(String token, String tokenSecret, String userId, String userName);
}
