// Stand-in for Google Tag Manager's data layer (com.google.android.gms.tagmanager): pushes are
// dropped, as no container is loaded and no tag fires.
package com.google.android.gms.tagmanager;

public class DataLayer {

    DataLayer() {
    }

    /** Pushes one key and its value. */
    public void a(String key, Object value) {
    }
}
