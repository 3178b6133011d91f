/*
 * Stand-in for the Facebook SDK's session (com.facebook.Session), which can't be had here. It
 * signs in at once, without any login screen, as one local user: the system property "space.user",
 * or the OS user when unset. The access token is "local-" + that name, which the Space stand-in
 * (stubs/spaceserver/SpaceServer.java) takes as that user. As in the SDK, status callbacks are
 * posted to the main thread's looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Kept only; the local user grants everything.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state;
	private String accessToken;
	private Date expirationDate;

	public Session(Context context) {
		state = SessionState.CREATED;
	}

	private static String getLocalUser() {
		return System.getProperty("space.user", System.getProperty("user.name"));
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * A new active session, opened at once.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * The session saved in the bundle by saveSession, with its token loaded but not yet opened;
	 * null when none was saved. The caching strategy is not used here.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null)
			return null;
		Session session = new Session(context);
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.accessToken = token;
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && session.isOpened())
			bundle.putString(TOKEN_KEY, session.accessToken);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Signs in as the local user, or with the token loaded by restoreSession.
	 */
	public void openForRead(OpenRequest request) {
		if (request.callback != null)
			addCallback(request.callback);
		if (accessToken == null)
			accessToken = "local-" + getLocalUser();
		expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		expirationDate = null;
		setState(SessionState.CLOSED);
	}

	/**
	 * There is no login activity whose result could belong to this session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> targets;
		synchronized (callbacks) {
			targets = new ArrayList<StatusCallback>(callbacks);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets)
					callback.call(Session.this, newState, null);
			}
		});
	}
}
