/*
 * Routes taps on the Google button by the fragment's state: 0 links at once, 1 shows the linking
 * state 3 before linking, and 2 shows the unlinking state 4 before unlinking; states 3 and 4 have
 * no case, so a tap does nothing.
 */
package com.symerix.login;

import android.view.View;

class GooglePlusButtonClickListener implements View.OnClickListener {

    final GooglePlusFragment fragment;

    GooglePlusButtonClickListener(GooglePlusFragment thisRef) {
        fragment = thisRef;
    }

    @Override
    public void onClick(View v) {
        switch (fragment.state) {
            case 0:
                fragment.linkGoogle();
                break;
            case 1:
                fragment.setAuthState(3);
                fragment.updateViews();

                fragment.linkGoogle();
                break;
            case 2:
                fragment.setAuthState(4);
                fragment.updateViews();

                fragment.unlinkGoogle();
                break;
        }
    }
}
