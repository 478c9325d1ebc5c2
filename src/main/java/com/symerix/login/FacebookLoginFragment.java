/*
 * Hosts the Facebook link/unlink button and draws it from an integer state. onCreate builds the
 * callback manager and registers FacebookLoginCallback through com.facebook.login.i.a().
 * FacebookButtonClickListener sets the next state and calls linkFacebook or unlinkFacebook. Every
 * activity result this fragment receives is handed to callbackManager.a. Other classes change the
 * look with setAuthState followed by updateViews, since setting the state alone does not redraw.
 */
package com.symerix.login;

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

import java.util.Arrays;

public class FacebookLoginFragment extends Fragment {

    /**
     * Read by FacebookButtonClickListener and FacebookLoginCallback and drawn by updateViews: 0
     * icon only, 1 link text, 2 unlink text, 3 linking and 4 unlinking with the button disabled.
     * Values outside 0 to 4 leave the views as they are; it starts at 0 until setAuthState is
     * called.
     */
    int state;

    /**
     * Created in onCreate; onActivityResult forwards every result to it, so it has to exist before
     * any result arrives.
     */
    com.facebook.h callbackManager;
    /**
     * Set in onAttach from the host activity; FacebookLoginCallback reports a received token
     * through it and unlinkFacebook calls it.
     */
    SocialLoginListener listener;

    private TextView authText;
    private ImageView authIcon;
    private LinearLayout authButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement SocialLoginListener makes this cast fail, and
            // listener keeps its previous value.
            listener = (SocialLoginListener) activity;
        } catch (ClassCastException e) {
            // Isn't necessary to do anything in this case
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);

        authText = view.findViewById(R.id.tv_fb_authButton);
        authIcon = view.findViewById(R.id.img_fb_authButton);
        authButton = view.findViewById(R.id.fb_authButton);
        authButton.setOnClickListener(new FacebookButtonClickListener(this));

        updateViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = com.facebook.i.a();

        // The same callback manager is passed to onActivityResult later, which is how results get
        // to the registered FacebookLoginCallback instance.
        com.facebook.login.i
                .a()
                .a(callbackManager, new FacebookLoginCallback(this));
    }

    /**
     * Calls b() on com.facebook.login.i.a() and then listener.onLoginCancelled; the state is not
     * changed here, so the unlinking state 4 set by the click listener stays until another caller
     * sets a new one.
     */
    final void unlinkFacebook() {
        com.facebook.login.i
                .a()
                .b();

        listener.onLoginCancelled();
    }

    /**
     * Passes the fragment itself and three permission names, email, public_profile and
     * user_birthday; the state is left to the caller, which sets 3 before calling when the state
     * was 1.
     */
    final void linkFacebook() {
        com.facebook.login.i
                .a().a(this, Arrays.asList("email",
                "public_profile",
                "user_birthday"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code is forwarded, whatever activity produced it.
        callbackManager.a(requestCode, resultCode, data);
    }

    /**
     * Sets the state of the authentication. Based on this state the UI elements changes: Button text, image, background...
     *
     * @param authState The state
     */
    public void setAuthState(int authState) {
        // Only stores the value; callers follow with updateViews for the button to change, as
        // FacebookButtonClickListener and FacebookLoginCallback do.
        state = authState;
    }

    /**
     * Update the UI Elements
     */
    public void updateViews() {

        // authText is null until onCreateView runs, so calls before then only leave the state,
        // which onCreateView draws when it calls this method.
        if (authText != null) {
            switch (state) {
                case 0:
                    // Image only
                    authIcon.setImageResource(R.drawable.selectable_login_social_fb);
                    // Resource id 0 removes any background left on the icon.
                    authIcon.setBackgroundResource(0);

                    authButton.setGravity(Gravity.CENTER);
                    authButton.setBackgroundResource(R.color.Transparent);
                    authText.setVisibility(View.GONE);
                    break;
                case 1:
                    // Image and text
                    authText.setText(R.string.social_access_link_fb);
                    authIcon.setImageResource(R.drawable.acceso_social_fb);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    // Image and text
                    authText.setText(R.string.social_access_unlink);

                    authIcon.setImageResource(R.drawable.acceso_social_fb_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(true);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Image and text
                    authText.setText(R.string.social_access_linking);

                    authIcon.setImageResource(R.drawable.acceso_social_fb);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    // The busy states disable the button, so further taps are blocked until a new
                    // state is set.
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Image and text
                    authText.setText(R.string.social_access_unlinking);

                    authIcon.setImageResource(R.drawable.acceso_social_fb_active);

                    authButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    authButton.setBackgroundResource(R.drawable.selectable_background_symerix);
                    authButton.setEnabled(false);
                    authText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
