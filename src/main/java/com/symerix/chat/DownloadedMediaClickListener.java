/*
 * Opens a received attachment in an outside app by firing a VIEW intent for the local file, typed
 * with the message's stored MIME type.
 */
package com.symerix.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Opens a downloaded file once its download has finished.
 */
class DownloadedMediaClickListener implements View.OnClickListener {
    final MessageCursorAdapter adapter;
    final MessageChat chat;

    DownloadedMediaClickListener(final MessageCursorAdapter adapter, final MessageChat chat) {
        this.adapter = adapter;
        this.chat = chat;
    }

    @Override
    public void onClick(final View view) {
        // Taps on a row whose media status is anything but READY do nothing, so a file that is
        // still missing or half written is never opened.
        if (this.chat.getMedia_info().getMediaStatus() == AttachedFile.STATUS_ATTACH_READY) {
            final String mediaPath = this.chat.getMedia_info().getMediaPath();
            final String mime_type = this.chat.getMime_type();
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(new File(mediaPath)), mime_type);
            // Any exception from startActivity, such as no installed app handling this MIME type,
            // ends in a short toast instead of a crash.
            try {
                this.adapter.context.startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this.adapter.context, "Unable to open this file", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
