/*
 * Forwards every write to the wrapped stream and reports the total bytes written so far after each
 * write.
 */
package com.symerix.chat.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long bytesWritten = 0;

    public ProgressOutputStream(OutputStream out, ProgressListener listener) {
        super(out);
        this.listener = listener;
    }

    @Override
    public void write(byte buffer[], int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        bytesWritten += length;
        listener.onProgress(bytesWritten);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        bytesWritten++;
        listener.onProgress(bytesWritten);
    }
}
