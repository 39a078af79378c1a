package com.prirotia.recruiter.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prirotia.recruiter.app.Constants;
import com.prirotia.recruiter.app.GKPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON requests on one Volley queue. Results arrive on the main thread; a null callback ignores
 * them. With withToken, the stored login token goes along as the Authorization header.
 */
public class GKHttpApi {
	/**
	 * System property naming a server, e.g. "http://127.0.0.1:8080", that takes every request in
	 * place of the scheme and host the URL names. Unset, URLs stay as they are.
	 */
	public static final String SERVER_PROPERTY = "gk.server";

	private static GKHttpApi mInstance;
	private final RequestQueue mQueue;

	private GKHttpApi(Context context) {
		mQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String url) {
				return rewriteUrlToServer(url);
			}
		}));
	}

	public static void initVolley(Context context) {
		mInstance = new GKHttpApi(context);
	}

	public static GKHttpApi getInstance() {
		return mInstance;
	}

	public static String rewriteUrlToServer(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public void get(String url, Object tag, OnJsonHttpCallback callback) {
		get(url, tag, false, callback);
	}

	public void get(String url, Object tag, boolean withToken, OnJsonHttpCallback callback) {
		add(Request.Method.GET, url, null, tag, withToken, callback);
	}

	public void post(String url, Map<String, Object> params, Object tag, boolean withToken, OnJsonHttpCallback callback) {
		add(Request.Method.POST, url, new JSONObject(params), tag, withToken, callback);
	}

	private void add(int method, String url, JSONObject body, Object tag, final boolean withToken,
			final OnJsonHttpCallback callback) {
		JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
				if (withToken) {
					headers.put("Authorization", GKPreferences.getString(Constants.TOKEN, ""));
				}
				return headers;
			}
		};
		request.setTag(tag);
		mQueue.add(request);
	}
}
