/*
 * Caches one referral row's views: name, last name, initial badge, network avatar and blocked
 * marker, found once per inflated row.
 */
package com.symerix.account.referrals;

import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.volley.CircularNetworkImageView;

public class ReferralViewHolder {
    public TextView nameView;
    public TextView lastNameView;
    public TextView initialView;
    public CircularNetworkImageView imageView;
    public ImageView blockedView;
}
