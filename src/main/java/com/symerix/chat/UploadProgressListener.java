/*
 * Turns the byte count reported during a media upload into a 0–100 value on the row's progress
 * bar.
 */
package com.symerix.chat;

import android.widget.ProgressBar;

import com.symerix.chat.http.ProgressListener;

class UploadProgressListener implements ProgressListener {
    final MessageCursorAdapter adapter;
    final ProgressBar progressBar;
    final long totalSize;

    UploadProgressListener(final MessageCursorAdapter adapter, final ProgressBar progressBar, final long totalSize) {
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.totalSize = totalSize;
    }

    @Override
    public void onProgress(final long n) {
        // Multiplying before dividing keeps the percentage exact in long arithmetic: 250,000 of
        // 1,000,000 bytes gives 25. totalSize must not be zero.
        this.progressBar.setProgress((int) (100L * n / this.totalSize));
    }
}
