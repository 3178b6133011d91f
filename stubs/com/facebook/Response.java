/*
 * Stand-in for the Facebook SDK's graph response (com.facebook.Response), which can't be had
 * here. The SDK's error type is narrowed to an Exception.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final Exception error;

	Response(GraphObject graphObject, Exception error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/**
	 * Null when the request succeeded.
	 */
	public Exception getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
