/*
 * Stand-in for the Facebook SDK's graph request (com.facebook.Request), which can't be had here.
 * It knows the one path the app asks for, "me": the id and name of the session's local user (see
 * Session). The answer is posted to the main thread's looper, as the SDK delivers it.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	/**
	 * The requested fields are kept only; "me" always answers id and name.
	 */
	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened())
			return new Response(null, new IllegalStateException("session is not open"));
		if (!"me".equals(graphPath))
			return new Response(null, new UnsupportedOperationException("unknown graph path " + graphPath));
		try {
			String user = session.getAccessToken().substring("local-".length());
			JSONObject me = new JSONObject();
			me.put("id", user);
			me.put("name", user);
			return new Response(new GraphObject(me), null);
		} catch (JSONException e) {
			return new Response(null, e);
		}
	}
}
