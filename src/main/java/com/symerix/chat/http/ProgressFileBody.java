/*
 * Sends a file part like FileBody, but wraps the output stream so the listener receives the
 * running count of bytes written.
 */
package com.symerix.chat.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

public class ProgressFileBody extends FileBody {

    final MultipartUploadTask owner;
    private final ProgressListener progressListener;

    public ProgressFileBody(MultipartUploadTask owner, File file, ContentType mimeType, String fileName, ProgressListener progressListener) {

        super(file, mimeType, fileName);

        this.owner = owner;
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

        // A new wrapper on each call means each write starts counting from zero.
        super.writeTo(new ProgressOutputStream(out, progressListener));
    }
}
