/*
 * A small working replacement of the forked Volley core's error: what a failed request hands to
 * its error listener.
 */
package com.android.volley;

public class u extends Exception {

    public u() {
    }

    public u(Throwable cause) {
        super(cause);
    }
}
