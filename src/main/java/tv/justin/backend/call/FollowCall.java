/*
 * Follows or unfollows a channel for a user by POSTing to the fan create or fan destroy endpoint,
 * then maps the JSON reply to a FollowResult. Non-200 replies, missing bodies and unparsable JSON
 * all fall back to FollowError or UnfollowError, depending on the direction.
 */
package tv.justin.backend.call;

import java.net.HttpURLConnection;

import org.json.JSONException;

import tv.justin.backend.BackendApi;
import tv.justin.backend.BackendCall;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.Errors;
import tv.justin.json.JsonMessage;

public class FollowCall extends BackendCall {
	private final String login;
	private final String username;
	private final String deviceToken;
	private final boolean follow;

	public enum FollowResult {
		FollowSuccess, UnfollowSuccess, AlreadyFollowing, AlreadyNotFollowing, FollowError, UnfollowError
	}

	class FollowResponse extends JsonMessage {
		@JsonMessage.Json(alwaysRead = false)
		String error;
		@JsonMessage.Json(alwaysRead = false)
		int id;
		@JsonMessage.Json(alwaysRead = false)
		String login;

		protected FollowResponse(String s) throws JSONException {
			super(s);
		}
	}

	private FollowResult toFollowResult(FollowResponse response) {
		// Success needs all three conditions: a non-zero id, a login equal to the requested one,
		// and no error field. A reply that echoes a different login counts as a failure.
		final boolean success = (response.id != 0 && this.login.equals(response.login) && response.error == null);

		// The known error strings are compared exactly, so any change in the server's wording
		// makes these cases fall through to the generic error result.
		final String alreadyFollowingMessage = String.format("You are already following %s", this.login);
		final String alreadyNotFollowingMessage = "Couldn't destroy fan relationship";

		if (follow) {
			if (success) {
				return FollowResult.FollowSuccess;
			} else {
				if (alreadyFollowingMessage.equals(response.error)) {
					return FollowResult.AlreadyFollowing;
				} else {
					return FollowResult.FollowError;
				}
			}
		} else {
			if (success) {
				return FollowResult.UnfollowSuccess;
			} else {

				if (alreadyNotFollowingMessage.equals(response.error)) {
					return FollowResult.AlreadyNotFollowing;
				} else {
					return FollowResult.UnfollowError;
				}
			}
		}
	}

	/**
	 * Each of login, username and device token must be non-null and non-empty; for any that is
	 * not, the matching Errors helper is called with the bad value.
	 */
	private void validateArguments() {
		if (login == null || login.length() == 0) {
			Errors.throwInvalidChannelName(login);
		}
		if (username == null || username.length() == 0) {
			Errors.throwInvalidUserName(username);
		}
		if (deviceToken == null || deviceToken.length() == 0) {
			Errors.throwInvalidToken(deviceToken);
		}
	}

	public FollowCall(String login, String username, String deviceToken, boolean follow) {
		this.login = login;
		this.username = username;
		this.deviceToken = deviceToken;
		this.follow = follow;
		// Validation runs after the fields are assigned because validateArguments reads the
		// fields, not the constructor parameters.
		validateArguments();
	}

	@Override
	protected Object parseResponse(HttpResponse response) {
		return parseFollowResponse(response);
	}

	protected FollowResult parseFollowResponse(HttpResponse response) {
		if (response.responseCode == HttpURLConnection.HTTP_OK && response.body != null) {
			final String responseString = new String(response.body);
			// A JSON parse failure is swallowed here and falls through to the direction-based
			// error result below.
			try {
				final FollowResponse followResponse = new FollowResponse(responseString);
				return toFollowResult(followResponse);
			} catch (JSONException e) {
			}
		}
		return follow ? FollowResult.FollowError : FollowResult.UnfollowError;
	}

	@Override
	protected HttpRequest createRequest() {
		// The same channel login fills the %s in either endpoint template; follow decides which
		// template is used.
		final String url = String.format(follow ? BackendApi.FAN_CREATE : BackendApi.FAN_DESTROY, login);
		final String body = String.format("username=%s&iphone_device_token=%s", username, deviceToken);
		HttpRequest.Builder b = HttpRequest.builder();
		b.setUrl(url);
		b.setMethod("POST");
		b.setBody(body.getBytes());
		return b.build();
	}
}
