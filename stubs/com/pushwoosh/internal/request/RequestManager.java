// Stand-in for Pushwoosh's request sender (com.pushwoosh.internal.request.RequestManager): records
// each request in memory; nothing is sent.
package com.pushwoosh.internal.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestManager {

    private static final List<PushStatRequest> sent = new ArrayList<PushStatRequest>();

    private RequestManager() {
    }

    /** Records the request. */
    public static void sendRequest(Context context, PushStatRequest request) {
        synchronized (sent) {
            sent.add(request);
        }
    }

    /** The requests recorded so far, oldest first. */
    public static List<PushStatRequest> getSentRequests() {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<PushStatRequest>(sent));
        }
    }

    /** Forgets the recorded requests. */
    public static void clearSentRequests() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
