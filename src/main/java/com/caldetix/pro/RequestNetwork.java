/*
 * Sends one HTTP request per call through an OkHttpClient shared by every instance, adding this
 * instance's stored headers. It reports either the whole body as text plus the response headers,
 * or an error message, to a RequestListener. setHeaders must run before startRequestNetwork to
 * affect that request.
 */
package com.caldetix.pro;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous text request in the Sketchware shape. Headers set with setHeaders go with every
 * later request of this instance; the listener is always called on the activity's UI thread.
 */
public class RequestNetwork {
	/**
	 * Static, so every instance shares one connection pool and dispatcher.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient();

	private final Activity activity;
	private HashMap<String, Object> headers = new HashMap<>();

	public RequestNetwork(Activity activity) {
		this.activity = activity;
	}

	public void setHeaders(HashMap<String, Object> headers) {
		// Keeps the caller's map itself rather than a copy; null becomes an empty map so the
		// header loop never meets null.
		this.headers = headers == null ? new HashMap<>() : headers;
	}

	public void startRequestNetwork(String method, String url, String tag, RequestListener listener) {
		try {
			Request.Builder request = new Request.Builder().url(url);
			for (Map.Entry<String, Object> header : headers.entrySet()) {
				request.header(header.getKey(), String.valueOf(header.getValue()));
			}
			boolean bodyless = "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
			// OkHttp rejects a body on GET or HEAD and requires one on POST or PUT, so every
			// method other than those two gets an empty body.
			request.method(method.toUpperCase(), bodyless ? null : RequestBody.create(new byte[0]));
			CLIENT.newCall(request.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					activity.runOnUiThread(() -> listener.onErrorResponse(tag, e.getMessage()));
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String body = response.body() == null ? "" : response.body().string();
					HashMap<String, Object> responseHeaders = new HashMap<>();
					for (String name : response.headers().names()) {
						// response.header returns only the last value of a repeated header, so the
						// map holds one value per name.
						responseHeaders.put(name, response.header(name));
					}
					response.close();
					activity.runOnUiThread(() -> listener.onResponse(tag, body, responseHeaders));
				}
			});
		} catch (Exception e) {
			// Errors thrown while building the request, such as an unparsable URL, reach the
			// listener the same way network failures do.
			activity.runOnUiThread(() -> listener.onErrorResponse(tag, e.getMessage()));
		}
	}

	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

		void onErrorResponse(String tag, String message);
	}
}
