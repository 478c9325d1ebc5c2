/*
 * Receives a progress value; the upload code passes the cumulative number of bytes written.
 */
package com.symerix.chat.http;

public interface ProgressListener {
    public void onProgress(long progress);
}
