/*
 * Shows download progress on a received media row and starts a MediaDownloadTask for that message
 * when its download label is tapped.
 */
package com.symerix.chat;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

/**
 * Built per bind by MessageCursorAdapter.bindDownloadImage, so it holds the row's own holder and
 * message.
 */
class DownloadClickListener implements View.OnClickListener {
    final MessageCursorAdapter adapter;
    final ChatViewHolder holder;
    final MessageChat chat;

    DownloadClickListener(final MessageCursorAdapter adapter, final ChatViewHolder holder, final MessageChat chat) {
        this.adapter = adapter;
        this.holder = holder;
        this.chat = chat;
    }

    @Override
    @TargetApi(11)
    public void onClick(final View view) {
        // The label is hidden and the bar reset to 0 before the task starts, so a recycled row
        // does not show an old progress value.
        this.holder.statusText.setVisibility(View.GONE);
        this.holder.progressBar.setProgress(0);
        this.holder.progressBar.setVisibility(View.VISIBLE);
        // From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
        // lets several downloads run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MediaDownloadTask(this.adapter, this.chat, this.holder.progressBar, this.holder.statusText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new MediaDownloadTask(this.adapter, this.chat, this.holder.progressBar, this.holder.statusText).execute(new String[0]);
        }
    }
}
