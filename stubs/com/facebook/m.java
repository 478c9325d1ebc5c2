// Stand-in for the Facebook SDK's exception (com.facebook, shrunk name m).
package com.facebook;

public class m extends RuntimeException {

    public m(String message) {
        super(message);
    }
}
