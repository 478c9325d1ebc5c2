/*
 * Keeps one inbox row's title, date and icon views for MessageAdapter.
 */
package com.symerix.account.inbox;

import android.widget.ImageView;
import android.widget.TextView;

class MessageRowHolder {
        public TextView titleView;
        public TextView dateView;
        public ImageView imageView;
}
