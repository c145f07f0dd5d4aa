/*
 * A small working replacement of the forked Volley core's error: what a failed request hands to
 * its error listener.
 */
package com.android.volley;

public class VolleyError extends Exception {

    public VolleyError() {
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
