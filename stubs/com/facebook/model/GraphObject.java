/*
 * Stand-in for the Facebook SDK's graph object (com.facebook.model.GraphObject), which can't be
 * had here: the JSON of a graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject inner;

	public GraphObject(JSONObject inner) {
		this.inner = inner;
	}

	public JSONObject getInnerJSONObject() {
		return inner;
	}
}
