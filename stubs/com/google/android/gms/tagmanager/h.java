// Stand-in for Google Tag Manager's data layer helpers (com.google.android.gms.tagmanager, shrunk
// name h): builds the maps and lists that are pushed to the data layer.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class h {

    private h() {
    }

    /** A map from alternating keys and values: a("k1", v1, "k2", v2). */
    public static Map<String, Object> a(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (!(keysAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + keysAndValues[i]);
            }
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A list of the given objects. */
    public static List<Object> b(Object... objects) {
        return new ArrayList<Object>(Arrays.asList(objects));
    }
}
