/*
 * Handles the server's reply to the full media upload, the last step of the chain that
 * MessageCursorAdapter.uploadMedia starts after ThumbnailUploadListener. On success it writes the
 * media URL, the thumbnail URL and the READY status to ChatDatabase. On a null reply or one
 * without a "result" key it writes FAILED instead. Every path then reloads the last
 * ChatFragment.pageSize messages into the adapter, and that rebind drives the row's next step.
 */
package com.symerix.chat;

import android.database.Cursor;

import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.http.JsonResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the uploaded media's address and marks the upload as finished.
 */
class MediaUploadListener implements JsonResultListener {
    final MessageCursorAdapter adapter;
    final String idMessage;
    final MessageChat chat;

    MediaUploadListener(final MessageCursorAdapter adapter, final String idMessage, final MessageChat chat) {
        this.adapter = adapter;
        this.idMessage = idMessage;
        this.chat = chat;
    }

    @Override
    public void onResult(final JSONObject jsonObject) {
        // A null object is how the upload task reports that no JSON reply arrived, and it is
        // treated like a failed upload.
        if (jsonObject == null) {
            final ChatDatabase chatDatabase = new ChatDatabase(this.adapter.context);
            chatDatabase.open();
            chatDatabase.updateMediaStatus(this.idMessage, AttachedFile.STATUS_ATTACH_FAILED);
            final Cursor lastMessages = chatDatabase.getLastMessages(ChatFragment.pageSize);
            this.adapter.changeCursor(lastMessages);
            chatDatabase.close();
        } else {
            try {
                // getString throws JSONException when "result" is missing, which lands in the
                // FAILED branch below.
                final String string = jsonObject.getString("result");
                final ChatDatabase chatDatabase = new ChatDatabase(this.adapter.context);
                chatDatabase.open();
                chatDatabase.updateMediaUrl(this.idMessage, string);
                // The thumbnail URL comes from the in-memory message, where
                // ThumbnailUploadListener stored it; it is written to the database only here.
                chatDatabase.updateThumbUrl(this.idMessage, this.chat.getMedia_info().getMedia_thumb());
                chatDatabase.updateMediaStatus(this.idMessage, AttachedFile.STATUS_ATTACH_READY);
                // All three updates land before the cursor is swapped, so the rebound row sees the
                // URLs together with READY.
                final Cursor lastMessages = chatDatabase.getLastMessages(ChatFragment.pageSize);
                this.adapter.changeCursor(lastMessages);
                chatDatabase.close();
            } catch (JSONException ex) {
                ex.printStackTrace();
                final ChatDatabase chatDatabase = new ChatDatabase(this.adapter.context);
                chatDatabase.open();
                chatDatabase.updateMediaStatus(this.idMessage, AttachedFile.STATUS_ATTACH_FAILED);
                final Cursor lastMessages = chatDatabase.getLastMessages(ChatFragment.pageSize);
                this.adapter.changeCursor(lastMessages);
                chatDatabase.close();
            }
        }
    }
}
