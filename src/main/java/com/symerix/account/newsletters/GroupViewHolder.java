package com.symerix.account.newsletters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * A ViewHolder object used on the group rows of the newsletter list
 */

class GroupViewHolder {

    /**
     * Stored as the group row's tag, so getGroupView reuses its views without new lookups.
     */
    final NewslettersAdapter adapter;

    TextView titleView;
    ImageView imageView;

    GroupViewHolder(NewslettersAdapter adapter) {
        this.adapter = adapter;

    }
}
