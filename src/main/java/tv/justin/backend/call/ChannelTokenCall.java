/*
 * Requests an access token for a channel and builds a ChannelToken holding the lower-cased channel
 * name, the URL-encoded token and the signature. The response must be HTTP 200 with a body, or
 * InvalidHttpResponseError is thrown. JSON or argument failures during parsing are logged and
 * yield null instead of throwing.
 */
package tv.justin.backend.call;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;

import tv.justin.backend.BackendApi;
import tv.justin.backend.BackendCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.Errors;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.hls.ChannelToken;
import tv.justin.json.JsonMessage;
import tv.justin.util.JLog;

public class ChannelTokenCall extends BackendCall {
	private String channelName;

	class ChannelTokenMessage extends JsonMessage {
		@JsonMessage.Json
		public String sig;
		@JsonMessage.Json
		public String token;

		protected ChannelTokenMessage(String json) throws JSONException {
			super(json);
		}
	}

	private void checkChannelName(String channelName) {
		if (channelName == null || channelName.length() == 0) {
			Errors.throwInvalidChannelName(channelName);
		}
	}

	public ChannelTokenCall(String channelName) {
		checkChannelName(channelName);
		this.channelName = channelName.toLowerCase(Locale.US);
	}

	@Override
	protected Object parseResponse(HttpResponse response) {
		return parseChannelResponse(response);
	}

	ChannelToken parseToken(String response) {
		try {

			final ChannelTokenMessage m = new ChannelTokenMessage(response);
			final String encodedToken = urlEncode(m.token);

			return new ChannelToken(channelName, encodedToken, m.sig);
		} catch (JSONException e) {
			JLog.warn("JTV-Backend", e.getMessage());
		} catch (IllegalArgumentException e) {
			JLog.warn("JTV-Backend", e.getMessage());
		}
		return null;
	}

	String urlEncode(String token) {
		String encodedToken = null;
		try {
			// Escaped quotes (a backslash followed by a quote) are turned back into plain quotes
			// before UTF-8 URL encoding, so the token can be placed in the playlist query string.
			// For example, {\"a\":1} becomes {"a":1} and then %7B%22a%22%3A1%7D. If the encoding
			// failed, the exception is logged and null is returned.
			encodedToken = URLEncoder.encode(token.replace("\\\"", "\""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			JLog.warn("JTV-Backend", e.getMessage());
		}
		return encodedToken;
	}

	@Override
	protected HttpRequest createRequest() {
		HttpRequest.Builder b = HttpRequest.builder();
		b.setUrl(String.format(BackendApi.CHANNEL_ACCESS_TOKEN, channelName));
		return b.build();
	}

	protected ChannelToken parseChannelResponse(HttpResponse response) {
		if (response.responseCode != HttpURLConnection.HTTP_OK || response.body == null) {
			throw new InvalidHttpResponseError(String.format(BackendApi.CHANNEL_ACCESS_TOKEN, this.channelName), response);
		}
		final String responseString = new String(response.body);
		return parseToken(responseString);
	}
}
