/*
 * Sends the given parameters as a UTF-8 form-encoded POST to the first URL argument off the main
 * thread, and hands the parsed JSON reply to the listener on the UI thread. A 200 reply that is
 * not JSON is wrapped under the key "response". Any other status, or any exception, delivers null.
 * Each run builds its own client, sends HTTPS through TlsSocketFactory, and shuts its connection
 * manager down when done.
 */
package com.symerix.chat.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonPostTask  extends AsyncTask<String, String, JSONObject> {

    private final JsonResultListener listener;
    private HashMap<String, String> params=null;


    public JsonPostTask(HashMap<String, String> params, JsonResultListener listener) {
        super();
        this.params = params;
        this.listener = listener;
    }

    /**
     * Builds an HTTP/1.1 client with UTF-8 content, with plain http on port 80 and https on port
     * 443. If any step throws, it falls back to a default client.
     */
    HttpClient createHttpClient()
    {
        DefaultHttpClient client;

        try {
            // empty keystore handed to the socket factory
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore; a keystore must be loaded before it can
            // be used.
            keyStore.load(null, null);

            SSLSocketFactory socketFactory = new TlsSocketFactory(keyStore);
            // TlsSocketFactory calls this verifier on every layered socket it creates.
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            ClientConnectionManager connectionManagerpm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(connectionManagerpm, params);

        }
        catch (Exception e)
        {
            client = new DefaultHttpClient();
        }

        return client;
    }


    @Override
    protected JSONObject doInBackground(String... urls) {

        // Do our work off the main thread...

        JSONObject json = null;

        Log.d("AsyncHttpPost", "doInBackground");

        // params must not be null, because this toString call runs outside the try and would
        // throw.
        Log.d("Llamada HTTP POST", "dir: " + urls[0] + "---- datos: -----" + params.toString());
        HttpClient httpClient = createHttpClient();
        HttpPost httpPost = new HttpPost(urls[0]);

        try
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // HashMap order is unspecified, so the fields may appear in any order in the body.
            for (String key : params.keySet())
            {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpClient.execute(httpPost);

            // Only exactly 200 is accepted; other success codes also yield null.
            if (response.getStatusLine().getStatusCode() == 200)
            {
                HttpEntity entity = response.getEntity();
                String data = new String(EntityUtils.toByteArray(entity), "UTF-8");

                try
                {
                    json = new JSONObject(data);
                }
                catch (Exception e)
                {
                    // A body that is not a JSON object, such as plain "OK", becomes
                    // {"response":"OK"}.
                    json = new JSONObject();
                    json.put("response", data);
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Shutting down releases the connections of this call's client, which is not reused.
            httpClient.getConnectionManager().shutdown();
        }
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        // AsyncTask calls this on the UI thread, and the listener must accept a null result.
        deliverResult(result);
    }

    protected void deliverResult(JSONObject result)
    {
        listener.onResult(result);
    }

}
