// Stand-in for Firebase's authentication data (com.firebase.client.AuthData): the token and the
// claims it carries.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class AuthData {

    private final String token;
    private final String uid;
    private final Map<String, Object> auth;

    AuthData(String token, String uid, Map<String, Object> auth) {
        this.token = token;
        this.uid = uid;
        this.auth = auth == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(auth);
    }
}
