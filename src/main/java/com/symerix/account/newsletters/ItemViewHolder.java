package com.symerix.account.newsletters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A ViewHolder object used on the newsletter item rows of the newsletter list
 */

class ItemViewHolder {

    /**
     * Stored as the row's tag, so recycled rows skip repeated findViewById lookups.
     */
    final NewslettersAdapter adapter;

    TextView titleView;
    ImageView checkBox;

    ItemViewHolder(NewslettersAdapter adapter) {
        this.adapter = adapter;
    }
}
