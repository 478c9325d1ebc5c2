/*
 * Runs the sign-in flows against the stub server: email log-in with its form checks, password
 * reset, the Facebook, Google and Twitter sign-ins, and registration, including a reply that
 * arrives after the form has closed. Each social flow is prepared with static setToken or setUser
 * calls before the login screen is built. Success is judged from the stored preferences: the
 * logged-in flag and the user name. Asynchronous replies are awaited with waitForToast,
 * waitForFinish and other TestHost.waitFor polls, and never with fixed delays.
 */
package com.symerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.symerix.login.LoginActivity;
import com.symerix.login.RegisterActivity;
import com.symerix.login.TwitterWebviewActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.VolleySingleton;
import com.twitter.oauth.TwitterOAuth;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-in: email log-in, password reset, the social sign-ins and registration, against the stub server. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /**
     * Reads the same stored preferences the app writes, so each assertion sees the state the login
     * flow left behind.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Only the latest toast is compared, so an earlier toast no longer counts once another one
     * follows it.
     */
    static void waitForToast(final String text) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The login and registration screens finish on success, so this waits for that.
     */
    static void waitForFinish(final Activity a) throws Exception {
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /**
     * The view must be an EditText; the text is set directly, with no key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void emailLogInRefusesEmptyFieldsAndWrongPasswordThenLogsIn() throws Exception {
        MainActivity main = AppStartTest.laterLaunch("1", "11");
        main.drawerHeader.findViewById(R.id.layout_header_main_account).performClick();
        LoginActivity login = TestHost.open(HomeTest.next(main));

        // Form checks run before any request. An empty email gives the email error toast at once,
        // and an email without a password then gives the password error.
        login.findViewById(R.id.b_sign_in).performClick();
        assertEquals(login.getString(R.string.sign_in_form_error_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_signin_email, "ana@mail.example");
        login.findViewById(R.id.b_sign_in).performClick();
        assertEquals(login.getString(R.string.sign_in_form_error_pass), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_signin_pass, "wrong");
        login.findViewById(R.id.b_sign_in).performClick();
        // The wrong password reaches the server, and its message comes back as the toast; the
        // screen stays open and nothing is stored.
        waitForToast("The email or the password is not correct");
        assertFalse(login.isFinishing() || prefs.isLogged());

        type(login, R.id.et_signin_pass, "secret1");
        login.findViewById(R.id.b_sign_in).performClick();
        waitForFinish(login);
        assertTrue(prefs.isLogged());
        assertEquals("ana@mail.example", prefs.getUserName());
        // Logging in also stores the geozone id "11", the same string passed as laterLaunch's
        // second argument.
        assertEquals("11", prefs.getGeozoneId());

        // A fresh launch shows the stored user name in the drawer header.
        main = AppStartTest.laterLaunch("1", "11");
        TextView name = (TextView) main.drawerHeader.findViewById(R.id.tv_header_main_account_b);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("ana@mail.example", name.getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetOrShowsTheServersError() throws Exception {
        // Built directly, without going through the home screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_sign_in_forget_pass).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_signin_forget).getVisibility());
        type(login, R.id.et_signin_forget_email, "nobody@mail.example");
        login.findViewById(R.id.b_signin_recover_pass).performClick();
        // An unknown address shows the server's error text; a known one shows the success string
        // from resources.
        waitForToast("There is no customer with the email nobody@mail.example");
        type(login, R.id.et_signin_forget_email, "luis@mail.example");
        login.findViewById(R.id.b_signin_recover_pass).performClick();
        waitForToast(login.getString(R.string.sign_in_forget_pass_success));
        // The back arrow swaps the reset panel out for the sign-in panel.
        login.findViewById(R.id.img_signin_back).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_signin).getVisibility());
    }

    @Test
    public void facebookLogsTheKnownCustomerIn() throws Exception {
        com.facebook.login.i.setToken("fb-token-ana");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fb_authButton).performClick();
        waitForFinish(login);
        assertTrue(prefs.isLogged());
        assertEquals("ana@mail.example", prefs.getUserName());
    }

    @Test
    public void googleAccountChooserTokenLogsInANewCustomer() throws Exception {
        com.google.android.gms.auth.b.setToken("pablo.sanz@gmail.example", "google-token-pablo");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.gplus_authButton).performClick();
        // The click starts the account chooser for a result. The test answers it with RESULT_OK
        // and the account name under KEY_ACCOUNT_NAME, the same way the chooser answers.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pablo.sanz@gmail.example"));
        waitForFinish(login);
        assertTrue(prefs.isLogged());
        // The stored user name is not the chosen account name, so it is taken from the server's
        // reply and not from the chooser.
        assertEquals("pablo@mail.example", prefs.getUserName());
    }

    /** Twitter gives no email: the reply is not completed and the prefilled registration finishes it. */
    @Test
    public void twitterOpensThePrefilledRegistrationWhichCreatesTheCustomer() throws Exception {
        TwitterOAuth.setUser("tw-access-jorge", "tw-secret-jorge", "4102", "jorge_lopez");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.twitter_authButton).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        // Robolectric also records a start for a result as a plain started activity, so that entry
        // is consumed here and the polling below sees only the registration start.
        shadowOf(login).getNextStartedActivity();
        TwitterWebviewActivity page = Robolectric.buildActivity(TwitterWebviewActivity.class, auth.intent).setup().get();
        // The user approves on Twitter's page, which redirects to the app's callback.
        WebView web = (WebView) page.findViewById(R.id.webview_twitter);
        // Passing the callback URL built for the issued oauth_token to the client's
        // shouldOverrideUrlLoading makes the page finish with a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                TwitterOAuth.callbackUrl(auth.intent.getStringExtra("oauth_token")));
        assertTrue(page.isFinishing());
        // Robolectric doesn't pass results between activities built separately, so the page's
        // result code and data are handed back to the login screen here.
        shadowOf(login).receiveResult(auth.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        final LoginActivity host = login;
        final Intent[] next = new Intent[1];
        // Polls for the registration start that follows the server's reply.
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(host).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(RegisterActivity.class.getName(), next[0].getComponent().getClassName());
        RegisterActivity register = TestHost.open(next[0]);
        // The form comes prefilled with the Twitter name split into first and last name, and the
        // message view is shown.
        assertEquals("Jorge", ((EditText) register.findViewById(R.id.et_signup_firstname)).getText().toString());
        assertEquals("López", ((EditText) register.findViewById(R.id.et_signup_lastname)).getText().toString());
        assertEquals(View.VISIBLE, register.findViewById(R.id.tv_signup_msg).getVisibility());

        // The nanoTime suffix gives each run a new address, so repeated runs don't register the
        // same email twice.
        String email = "jorge" + System.nanoTime() + "@mail.example";
        type(register, R.id.et_signup_email, email);
        register.findViewById(R.id.b_sign_up).performClick();
        // Without a password, sign-up stops before any request with the password error toast.
        assertEquals(register.getString(R.string.sign_in_form_error_pass), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_signup_pass, "secret9");
        register.findViewById(R.id.rb_signup_male).performClick();
        register.findViewById(R.id.cb_signup_terms).performClick();
        register.findViewById(R.id.b_sign_up).performClick();
        waitForFinish(register);
        assertTrue(prefs.isLogged());
        assertEquals(email, prefs.getUserName());

        // the new customer can log in by email
        prefs.setLogged(false);
        TestHost.logIn(email, "secret9");
        assertTrue(prefs.isLogged());
    }

    /** The user leaves the sign-up form before the server answers: the late reply crashes nothing. */
    @Test
    public void signUpAnsweredAfterTheFormIsLeft() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register menu item starts the sign-up form, which is then built from that intent.
        shadowOf(login).clickMenuItem(R.id.action_register);
        ActivityController<RegisterActivity> form = Robolectric.buildActivity(RegisterActivity.class, TestHost.nextStarted(login)).setup();
        RegisterActivity register = form.get();
        final boolean[] answered = {false};
        // The listener sets the flag once the /wsauth/register request finishes, whatever its
        // outcome.
        VolleySingleton.getInstance(register).getRequestQueue().addRequestFinishedListener(
                request -> answered[0] |= request.getUrl().contains("/wsauth/register"));
        type(register, R.id.et_signup_firstname, "Marta");
        type(register, R.id.et_signup_lastname, "Ruiz");
        type(register, R.id.et_signup_email, "marta" + System.nanoTime() + "@mail.example");
        type(register, R.id.et_signup_pass, "secret7");
        register.findViewById(R.id.rb_signup_female).performClick();
        register.findViewById(R.id.cb_signup_terms).performClick();
        register.findViewById(R.id.b_sign_up).performClick();
        // Back and destroy run right after submitting, before the reply is in. The test passes
        // once the reply has been handled without any exception.
        register.onBackPressed();
        form.pause().stop().destroy();
        TestHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
    }
}
