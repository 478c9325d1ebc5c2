/*
 * Renders InboxMessage rows for the inbox list, styling read and unread messages differently.
 * getView reuses the recycled row when the list passes one and inflates row_inbox only otherwise.
 * It keeps the row's child views in a MessageRowHolder stored as the view's tag, so findViewById
 * runs once per row view.
 */
package com.symerix.account.inbox;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.List;

class MessageAdapter extends ArrayAdapter<InboxMessage> {

    public MessageAdapter(Context context, int resource, List<InboxMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { // inbox
        View itemView = obtainRowView(convertView);
        MessageRowHolder holder = getRowHolder(itemView);
        InboxMessage message = getItem(position);
        holder.titleView.setText(message.getSubject());
        holder.dateView.setText(message.getDate());
        holder.dateView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        // Both branches set icon, background and title font, so a recycled row never keeps the
        // previous message's styling: read rows get grey and a regular title, unread rows white
        // and a bold title.
        if (message.isRead()) {
            holder.imageView.setImageResource(R.drawable.ic_right_b);
            itemView.setBackgroundResource(R.color.Grey7);
            holder.titleView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), Typeface.NORMAL);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_right_a);
            itemView.setBackgroundResource(R.color.White);
            holder.titleView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", getContext()), Typeface.NORMAL);
        }
        return itemView;
    }//getView

    private View obtainRowView(View itemView) {
        if (null == itemView) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root layout parameters in row_inbox are not
            // applied.
            itemView = inflater.inflate(R.layout.row_inbox, null);
        }
        return itemView;
    }

    private MessageRowHolder getRowHolder(View itemView) {
        MessageRowHolder holder;
        Object tag = itemView.getTag(); // the holder is set as the tag
        // A missing tag, or a tag of another type, falls through to building a fresh holder, which
        // then becomes the tag.
        if (null != tag && tag instanceof MessageRowHolder) {
            holder = (MessageRowHolder) tag;
        } else {
            holder = new MessageRowHolder();
            holder.titleView = (TextView) itemView.findViewById(R.id.tv_row_inbox_title);
            holder.dateView = (TextView) itemView.findViewById(R.id.tv_row_inbox_date);
            holder.imageView = (ImageView) itemView.findViewById(R.id.img_row_inbox);
            itemView.setTag(holder);
        }
        return holder;
    }

}
