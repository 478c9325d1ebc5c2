/*
 * Handles the server's reply to the thumbnail upload. It stores the returned thumbnail URL on the
 * in-memory message and then calls MessageCursorAdapter.uploadMedia with the same progress bar, so
 * the media upload only starts after the thumbnail succeeds. A null reply or a missing "result"
 * key writes FAILED to ChatDatabase and reloads the adapter cursor, which shows the row's retry
 * label.
 */
package com.symerix.chat;

import android.database.Cursor;
import android.widget.ProgressBar;

import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.http.JsonResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the uploaded thumbnail's address and then uploads the media itself.
 */
class ThumbnailUploadListener implements JsonResultListener {
    final MessageCursorAdapter adapter;
    final String idMessage;
    final MessageChat chat;
    final ProgressBar progressBar;

    ThumbnailUploadListener(final MessageCursorAdapter adapter, final String idMessage, final MessageChat chat, final ProgressBar progressBar) {
        this.adapter = adapter;
        this.idMessage = idMessage;
        this.chat = chat;
        this.progressBar = progressBar;
    }

    @Override
    public void onResult(final JSONObject jsonObject) {
        if (jsonObject == null) {
            final ChatDatabase chatDatabase = new ChatDatabase(this.adapter.context);
            chatDatabase.open();
            chatDatabase.updateMediaStatus(this.idMessage, AttachedFile.STATUS_ATTACH_FAILED);
            final Cursor lastMessages = chatDatabase.getLastMessages(ChatFragment.pageSize);
            this.adapter.changeCursor(lastMessages);
            chatDatabase.close();
        } else {
            try {
                final String string = jsonObject.getString("result");
                // Only the in-memory object is changed here; MediaUploadListener writes this URL
                // to the database once the media upload succeeds.
                this.chat.getMedia_info().setMedia_thumb(string);
                this.adapter.uploadMedia(this.chat, this.progressBar);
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
