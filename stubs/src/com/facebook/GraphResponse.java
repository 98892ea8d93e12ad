// Stand-in for the Facebook SDK's GraphResponse: carries the error of a stand-in Graph request, if any.
package com.facebook;

public class GraphResponse {
	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}
}
