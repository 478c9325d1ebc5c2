// Stand-in for Firebase's error (com.firebase.client.FirebaseError): a code and a message.
package com.firebase.client;

/**
 * Unlike Firebase's class, no getCode exposes the code.
 */
public class FirebaseError {

    public static final int INVALID_TOKEN = -7;
    public static final int EXPIRED_TOKEN = -6;

    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
