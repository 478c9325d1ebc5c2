// Stand-in for Pushwoosh's push-open statistics request
// (com.pushwoosh.internal.request.PushStatRequest): the hash of the push that was opened.
package com.pushwoosh.internal.request;

public class PushStatRequest {

    private final String hash;

    public PushStatRequest(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
