/*
 * Callback contract for an HTTP request whose response is a plain string.
 */
package com.prirotia.recruiter.http;

import com.android.volley.VolleyError;

public interface OnStringHttpCallback {
	void onSuccess(String msg);

	void onFailure(VolleyError error);
}
