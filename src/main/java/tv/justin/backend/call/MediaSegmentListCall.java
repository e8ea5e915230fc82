/*
 * Downloads the media playlist at a chosen HLS variant's URI and parses it into a
 * MediaSegmentList. A non-200 status or a missing body raises InvalidHttpResponseError naming that
 * URI, and parse errors are rethrown as M3uParseError with the raw text.
 */
package tv.justin.backend.call;

import java.net.HttpURLConnection;

import tv.justin.backend.BackendCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.M3uParseError;
import tv.justin.hls.HlsVariant;
import tv.justin.hls.MediaSegmentList;
import tv.justin.m3u.M3UParseError;

public class MediaSegmentListCall extends BackendCall {
	private final HlsVariant variant;

	public MediaSegmentListCall(HlsVariant variant) {
		this.variant = variant;
		// The null check runs after assignment because checkVariant reads the field. A null
		// variant throws IllegalArgumentException from the constructor, which lets createRequest
		// dereference it without a check.
		checkVariant();
	}

	private void checkVariant() {
		if (this.variant == null) {
			throw new IllegalArgumentException("HLS variant must not be null.");
		}
	}

	@Override
	protected Object parseResponse(HttpResponse response) {
		return parseSegmentList(response);
	}

	@Override
	protected HttpRequest createRequest() {
		HttpRequest.Builder b = HttpRequest.builder();
		b.setUrl(variant.uri);
		return b.build();
	}

	protected MediaSegmentList parseSegmentList(HttpResponse response) {
		if (response.responseCode != HttpURLConnection.HTTP_OK || response.body == null) {
			throw new InvalidHttpResponseError(variant.uri, response);
		}

		final String responseString = new String(response.body);
		try {
			return new MediaSegmentList(responseString);
		} catch (M3UParseError e) {
			throw new M3uParseError(responseString, e);
		}
	}
}
