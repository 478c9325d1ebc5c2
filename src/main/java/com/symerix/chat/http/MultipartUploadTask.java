/*
 * Uploads parameters as a multipart POST off the main thread and delivers the reply to a listener
 * on the UI thread. Values under the keys "upload" or "profileImg", in any letter case, are read
 * as file paths and sent as file parts; every other pair becomes a text part. With a progress
 * listener, file bytes pass through ProgressFileBody and ProgressOutputStream into
 * publishProgress, which AsyncTask routes to onProgressUpdate. A 200 reply is returned unparsed as
 * a string under "result"; other statuses or errors give null.
 */
package com.symerix.chat.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.symerix.prefs.AppPreferences;

public class MultipartUploadTask extends AsyncTask<String, Long, JSONObject> {

    private final JsonResultListener listener;
    private final ProgressListener progressListener;
    private HashMap<String, String> params=null;

    Context context;

    public MultipartUploadTask(Context cx, HashMap<String, String> params, JsonResultListener listener, ProgressListener progressListener) {
        super();
        this.params = params;
        this.listener = listener;
        this.progressListener = progressListener;
        this.context = cx;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        for (String key : params.keySet())
            nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));

        return postMultipart(urls[0], nameValuePairs);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);
    }

    protected void deliverResult(JSONObject result)
    {
        listener.onResult(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // This is reached only when progressListener is not null, because publishProgress is
        // called only from the wrapper created under that check.
        progressListener.onProgress(progress[0]);
    }

    JSONObject postMultipart(String url, List<NameValuePair> nameValuePairs) {

        JSONObject result = null;

        HttpClient httpClient = new DefaultHttpClient();
        // Context
        HttpContext localContext = new BasicHttpContext();
        // POST
        HttpPost httpPost = new HttpPost(url);

        //Agregando header
        AppPreferences p = new AppPreferences(context);
        String id = p.getStoreData();
        // Each request carries a custom header whose value is read from the app preferences.
        httpPost.addHeader("SymeRix", id);

        try {

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (int index=0; index < nameValuePairs.size(); index++) {

                if (nameValuePairs.get(index).getName().equalsIgnoreCase("upload") || nameValuePairs.get(index).getName().equalsIgnoreCase("profileImg"))
                {
                    String fileName = "";

                    try {
                        // The name is the text after the last slash, so "/sdcard/a/pic.jpg" gives
                        // "pic.jpg". A null value throws here, and the upload is abandoned with a
                        // null result.
                        fileName = nameValuePairs.get(index).getValue().substring(nameValuePairs.get(index).getValue().lastIndexOf("/") + 1);
                        if (fileName == null)
                            return result;
                    } catch (Exception e) {
                        // Returning inside the outer try still runs its finally block, which shuts
                        // the connection manager down.
                        return result;
                    }

                    File file = new File(nameValuePairs.get(index).getValue());

                    // The type is guessed from the file name's extension; an unrecognised name
                    // falls back to application/octet-stream.
                    String mimeType = URLConnection.guessContentTypeFromName(fileName);
                    if (mimeType == null)
                        mimeType = ContentType.DEFAULT_BINARY.getMimeType();

                    if (progressListener != null) {
                        ProgressListener progList = new ProgressListener() {

                            @Override
                            public void onProgress(long progress) {
                                // writeTo runs inside execute on this task's background thread, so
                                // publishProgress is called off the UI thread, as AsyncTask
                                // expects.
                                MultipartUploadTask.this.publishProgress(progress);
                            }
                        };

                        // The progress reported is a running byte count for this one file,
                        // starting from zero for each file part, not a percentage.
                        entity.addPart(nameValuePairs.get(index).getName(), new ProgressFileBody(MultipartUploadTask.this, file, ContentType.create(mimeType), fileName, progList));
                    }
                    else
                        entity.addPart(nameValuePairs.get(index).getName(), new FileBody(file, ContentType.create(mimeType), fileName));
                } else {
                    entity.addTextBody(nameValuePairs.get(index).getName(), nameValuePairs.get(index).getValue());
                }
            }
            HttpEntity httpEntity = entity.build();

            String raw = "API_USER:API_PASSWORD";
            // Base64.DEFAULT adds line breaks, which are removed so the header value stays on one
            // line.
            String auth = Base64.encodeToString(raw.getBytes("UTF-8"), Base64.DEFAULT).replace("\n", "");
            String basicAuth = "Basic "+auth;
            httpPost.setHeader("Authorization", basicAuth);
            httpPost.setEntity(httpEntity);

            HttpResponse response = httpClient.execute(httpPost, localContext);

            if (response.getStatusLine().getStatusCode() == 200)
            {
                HttpEntity entityResponse = response.getEntity();
                String data = new String(EntityUtils.toByteArray(entityResponse), "UTF-8");

                // The body is stored as a plain string, not parsed, so callers read it from
                // "result".
                result = new JSONObject();
                result.put("result", data);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;

    }

}
