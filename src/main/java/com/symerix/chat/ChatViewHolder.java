/*
 * Holds direct references to one chat row's views (text, progress bar, images, status and the left
 * and right containers) so they are looked up only once.
 */
package com.symerix.chat;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class ChatViewHolder {
    public TextView messageText;
    public TextView timeText;
    public ProgressBar progressBar;
    public ImageView leftImage;
    public ImageView rightImage;
    public ImageView thumbImage;
    public TextView statusText;
    public LinearLayout leftContainer;
    public LinearLayout rightContainer;
}
