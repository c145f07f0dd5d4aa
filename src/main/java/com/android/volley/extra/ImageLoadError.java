/*
 * Declares a VolleyError subtype that adds no state or behavior beyond its type.
 */
package com.android.volley.extra;

import com.android.volley.VolleyError;

public class ImageLoadError extends VolleyError {
	
}
