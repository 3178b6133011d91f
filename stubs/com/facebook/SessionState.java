/*
 * Stand-in for the Facebook SDK's session states (com.facebook.SessionState), which can't be had
 * here. Only the states the sign-in stand-in (Session) passes through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
