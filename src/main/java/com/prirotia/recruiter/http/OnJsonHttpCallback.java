/*
 * Callback contract for an HTTP request whose response is parsed as JSON.
 */
package com.prirotia.recruiter.http;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnJsonHttpCallback {
	void onSuccess(JSONObject json);

	void onFailure(VolleyError error);
}
