// Stand-in for Firebase's server values (com.firebase.client.ServerValue): the placeholder that is
// replaced by the time of the write.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {

    /** Replaced by the write time in milliseconds when it is written. */
    public static final Map<String, String> TIMESTAMP =
            Collections.unmodifiableMap(Collections.singletonMap(".sv", "timestamp"));

    private ServerValue() {
    }
}
