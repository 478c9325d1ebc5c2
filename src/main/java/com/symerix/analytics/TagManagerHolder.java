/*
 * Holds a single static f reference that starts as null and is overwritten by each setContainer
 * call.
 */
package com.symerix.analytics;

import com.google.android.gms.tagmanager.f;

public class TagManagerHolder {
    private static f container = null;

    public static void setContainer( f container ){
        TagManagerHolder.container = container;
    }

}
