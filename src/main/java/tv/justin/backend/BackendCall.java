/*
 * Defines one request and response exchange: execute gets the request from the subclass, runs it
 * synchronously through HttpCall, records the status code, and returns whatever the subclass
 * parser makes of the response.
 */
package tv.justin.backend;

import tv.justin.backend.http.HttpCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.BaseError;

public abstract class BackendCall {
	private int statusCode;

	protected BackendCall() {
	}

	public Object execute() {
		final HttpRequest request = createRequest();
		final HttpResponse response = new HttpCall(request).execute();

		statusCode = response.responseCode;
		return parseResponse(response);
	}

	protected abstract HttpRequest createRequest();

	protected abstract Object parseResponse(HttpResponse response);

	public boolean onError(BaseError err) {
		return false;
	}
}
