// Stand-in for the Facebook login SDK: the answer to a GraphRequest, holding the object it returned.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

	private final GraphRequest mRequest;
	private final JSONObject mObject;

	public GraphResponse(GraphRequest request, JSONObject object) {
		mRequest = request;
		mObject = object;
	}

	public GraphRequest getRequest() {
		return mRequest;
	}

	public JSONObject getJSONObject() {
		return mObject;
	}
}
