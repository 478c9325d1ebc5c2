// Stand-in for the Facebook SDK's result callback (com.facebook, shrunk name k): success, cancel,
// error.
package com.facebook;

public interface k<RESULT> {

    /** Success. */
    void a(RESULT result);

    /** Cancelled. */
    void a();

    /** Failed. */
    void a(m error);
}
