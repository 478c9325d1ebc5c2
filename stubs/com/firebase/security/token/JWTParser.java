// Stand-in for Firebase's token helper (com.firebase.security.token.JWTParser): reads the claims of
// a JSON Web Token. The signature is not checked; the token is header.payload.signature, each part
// base64url-encoded, and the payload is a JSON object.
package com.firebase.security.token;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

public final class JWTParser {

    private JWTParser() {
    }

    /** The token's payload claims, or null when the token is not a well-formed JWT. */
    public static JSONObject decode(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length < 2 || parts[1].isEmpty()) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, Charset.forName("UTF-8")));
        } catch (IllegalArgumentException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
