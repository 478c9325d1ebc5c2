/*
 * Background task that fills a preset XML body with card details and a SHA-1 signature, posts it,
 * and reads three fields from the XML reply. params[0] holds the request setup (body, url,
 * headers, merchant code, terminal and password), and params[1] holds the card (card, month, year,
 * cw). The result has "id_user", "token_user" and "error_id", each an empty string when its tag is
 * absent. Any exception makes the result null, and the HTTP client is shut down either way.
 */
package com.symerix.paytpv;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.symerix.utils.codec.HashUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PayTpvTask extends AsyncTask<JSONObject,Void,JSONObject> {
    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        return requestPayment(params);
    }

    /**
     * Needs at least two arguments; with fewer, the index throws inside the try and null is
     * returned.
     */
    protected JSONObject requestPayment(JSONObject... params){
        JSONObject response = new JSONObject();
        HttpClient httpClient = null;
        try {

            // Get body preset (params[0])
            String body = params[0].optString("body");

            // Replace PAN using params[1]
            body = body.replace("%CARDPAN%", TextUtils.htmlEncode(params[1].optString("card")));

            // Replace CARDEXPIRYDATE using params[1]
            body = body.replace("%CARDEXPIRYDATE%", TextUtils.htmlEncode(params[1].optString("month")+params[1].optString("year")));

            // Replace CARDCVV2 using params[1]
            body = body.replace("%CARDCVV2%", TextUtils.htmlEncode(params[1].optString("cw")));

            // Replace signature using the following formula:
            //  merchant code + card pan + cvv2 + terminal + password
            body = body.replaceAll("%MERCHANTSIGNATURE%", HashUtils.sha1(
                    params[0].optString("merchant_code")      //  merchant code
                            + params[1].optString("card")           //  card pan
                            + params[1].optString("cw")             //  cvv2
                            + params[0].optString("merchant_terminal")            //  terminal
                            + params[0].optString("merchant_password")            //  password
            ));


            StringEntity entity = new StringEntity(body, "UTF-8");
            // Chunked encoding sends the body without a Content-Length header.
            entity.setChunked(true);
            HttpPost post = new HttpPost(params[0].optString("url"));
            post.setEntity(entity);
            // A missing "headers" object in params[0] throws here, making the whole result null.
            post.addHeader("Content-Type", params[0].optJSONObject("headers").optString("Content-Type"));
            post.addHeader("SOAPAction", params[0].optJSONObject("headers").optString("SOAPAction"));
            httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();


            // Parse response
            String responseString = EntityUtils.toString(httpEntity);

            // Read response
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE is rejected where the parser supports that feature; otherwise parsing goes
            // on without it.
            try {
                // Reject DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource responseData = new InputSource();
            responseData.setCharacterStream(new StringReader(responseString));

            // Use parsing results for fields
            Document readData = builder.parse(responseData);

            // Only the first matching element is read; an element with no child node makes
            // getFirstChild() null, which throws and turns the whole result null.
            NodeList node = readData.getElementsByTagName("DS_IDUSER");
            String userIdValue = "";
            if (node.getLength() > 0) {
                userIdValue = ((Element) node.item(0)).getFirstChild().getNodeValue().trim();
            }

            node = readData.getElementsByTagName("DS_TOKEN_USER");
            String tokenValue = "";
            if (node.getLength() > 0) {
                tokenValue = ((Element) node.item(0)).getFirstChild().getNodeValue().trim();
            }

            node = readData.getElementsByTagName("DS_ERROR_ID");
            String errorIdValue = "";
            if (node.getLength() > 0) {
                errorIdValue = ((Element) node.item(0)).getFirstChild().getNodeValue().trim();
            }

            response.put("id_user", userIdValue);
            response.put("token_user", tokenValue);
            response.put("error_id", errorIdValue);

        } catch (Exception e) {
            e.printStackTrace();
            // Network, parse and setup failures all give null, never a partly filled object.
            response = null;
        } finally {
            // Runs on success and failure and releases the client's connections; it is skipped
            // only if the exception came before the client was built.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return response;
    }

}
