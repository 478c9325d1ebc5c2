package com.symerix.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.symerix.R;

import java.io.File;

/**
 * Opens an uploaded image or video in an external viewer.
 */
class UploadedMediaClickListener implements View.OnClickListener {
    final MessageCursorAdapter adapter;
    final MessageChat chat;

    UploadedMediaClickListener(final MessageCursorAdapter adapter, final MessageChat chat) {
        this.adapter = adapter;
        this.chat = chat;
    }

    @Override
    public void onClick(final View view) {
        final String mediaPath = this.chat.getMedia_info().getMediaPath();
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // Building the URI and starting the activity share one try block, so any exception from
        // either one, including no app handling the type, shows the not-found toast.
        try {
            if (this.chat.getMedia_info().getMediaType() == AttachedFile.TYPE_IMAGE) {
                intent.setDataAndType(Uri.fromFile(new File(mediaPath)), "image/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(mediaPath)), "video/*");
            }
            this.adapter.context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this.adapter.context, this.adapter.context.getString(R.string.chat_image_not_found), Toast.LENGTH_SHORT).show();
        }
    }
}
