/*
 * Downloads a chat message's media attachment to external storage and tracks its state in the chat
 * database. onPreExecute marks it as transferring. doInBackground streams the file to a newly
 * built path and publishes percentages to the row's progress bar. onPostExecute then stores the
 * path and marks the attachment ready, or marks it failed and shows a toast. In both cases the
 * adapter gets a fresh cursor of the latest page of messages, so the row redraws in its new state.
 */
package com.symerix.chat;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerix.chat.database.ChatDatabase;
import com.symerix.utils.files.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

class MediaDownloadTask extends AsyncTask<String, Integer, Boolean>
{
    final MessageCursorAdapter adapter;
    MessageChat message;
    ProgressBar progressBar;
    final TextView statusView;

    String downloadedPath = "";

    public MediaDownloadTask(MessageCursorAdapter adapter, MessageChat message, ProgressBar progressBar, TextView statusView)
    {
        this.adapter = adapter;
        this.message = message;
        this.progressBar = progressBar;
        this.statusView = statusView;
    }

    @Override
    protected Boolean doInBackground(String... sUrl)
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        String tipo;
        String foldername;
        // The MIME type picks the folder and file prefix: a type containing "image" goes to
        // Images, "video" goes to Videos, and every other type goes to Audio.
        if(message.getMime_type().contains("image") ){
            tipo = "IMG";
            foldername = Environment.getExternalStorageDirectory()+"/SymeRix/SymeRix Images";
        }else if(message.getMime_type().contains("video")) {
            tipo = "VID";
            foldername = Environment.getExternalStorageDirectory()+"/SymeRix/SymeRix Videos";
        }else{
            tipo = "AUD";
            foldername = Environment.getExternalStorageDirectory()+"/SymeRix/SymeRix Audio";
        }

        try
        {
            String sUrlNew = message.getMedia_info().getMedia_url();

            String slug = message.getMime_type();
            // The text after the last slash becomes the extension, so "image/jpeg" gives "jpeg". A
            // type with no slash is used whole, because lastIndexOf returns -1.
            String formato = slug.substring(slug.lastIndexOf('/')+1, slug.length());

            String nameFecha = DateFormat.getDateTimeInstance().format(new Date());
            // The current date and time, formatted for the device locale, is combined with the
            // folder, prefix and extension into downloadedPath, which onPostExecute later stores.
            downloadedPath = ImageUtils.buildUniqueFilePath(foldername,tipo, nameFecha, formato);

            URL url = new URL(sUrlNew);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Returning here still runs the finally block, which disconnects the connection.
                return false;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(downloadedPath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1)
            {
                // allow canceling
                if (isCancelled())
                {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                    // onDownloadFinished does not run.
                    return false;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress ((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed URL or a storage write error, returns false and so
            // ends in a failed status.
            return false;
        }
        finally
        {
            // The streams close in their own try, so an error while closing cannot skip the
            // disconnect below.
            try
            {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored)
            {
            }

            if (connection != null)
                connection.disconnect();
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute(){

        // This runs on the UI thread before the download starts, so the row is marked transferring
        // before any bytes arrive.
        ChatDatabase db = new ChatDatabase(adapter.context);
        db.open();
        db.updateMediaStatus(message.getIdMessage(), AttachedFile.STATUS_ATTACH_TRANSFERING);
        db.close();

    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        onDownloadFinished(success);
    }

    protected void onDownloadFinished(Boolean success)
    {
        if (success) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);

            ChatDatabase db = new ChatDatabase(adapter.context);
            db.open();
            db.updateMediaPath(message.getIdMessage(), downloadedPath);
            db.updateMediaStatus(message.getIdMessage(), AttachedFile.STATUS_ATTACH_READY);
            // changeCursor swaps in the reloaded latest page and closes the old cursor, so the row
            // redraws with the new path and status.
            Cursor c = db.getLastMessages(ChatFragment.pageSize);
            adapter.changeCursor(c);
            db.close();

        }

        else{
            Toast.makeText(adapter.context, "Error en la descarga",Toast.LENGTH_SHORT).show();
            statusView.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);

            ChatDatabase db = new ChatDatabase(adapter.context);
            db.open();
            db.updateMediaStatus(message.getIdMessage(), AttachedFile.STATUS_ATTACH_FAILED);
            Cursor c = db.getLastMessages(ChatFragment.pageSize);
            adapter.changeCursor(c);
            db.close();

        }
    }
}
