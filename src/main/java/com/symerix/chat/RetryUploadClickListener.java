/*
 * Lets the user retry a failed upload. A tap writes media status 0 for the message and swaps in a
 * fresh cursor of the last ChatFragment.pageSize messages. The row is then rebound, and
 * bindUploadImage acts on that stored status.
 */
package com.symerix.chat;

import android.database.Cursor;
import android.view.View;

import com.symerix.chat.database.ChatDatabase;

/**
 * Resets the media status of a failed upload so that it is sent again.
 */
class RetryUploadClickListener implements View.OnClickListener {
    final MessageCursorAdapter adapter;
    final MessageChat chat;

    RetryUploadClickListener(final MessageCursorAdapter adapter, final MessageChat chat) {
        this.adapter = adapter;
        this.chat = chat;
    }

    @Override
    public void onClick(final View view) {
        final ChatDatabase chatDatabase = new ChatDatabase(this.adapter.context);
        chatDatabase.open();
        chatDatabase.updateMediaStatus(this.chat.getIdMessage(), 0);
        final Cursor lastMessages = chatDatabase.getLastMessages(ChatFragment.pageSize);
        this.adapter.changeCursor(lastMessages);
        chatDatabase.close();
    }
}
