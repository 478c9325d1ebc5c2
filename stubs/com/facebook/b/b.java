// Stand-in for the Facebook SDK's deferred app link callback (com.facebook.b, shrunk name b).
package com.facebook.b;

public interface b {

    /** The deferred app link data, or null when there is none. */
    void a(a_2 data);
}
