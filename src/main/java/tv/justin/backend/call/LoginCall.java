/*
 * Logs in by POSTing URL-encoded username and password form fields to the login endpoint, and
 * parses an HTTP 200 reply into a LoginResponse. Any other status, or a body that is not valid
 * JSON, yields null, so callers must treat null as a failed login.
 */
package tv.justin.backend.call;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;

import tv.justin.backend.BackendApi;
import tv.justin.backend.BackendCall;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.Errors;

public class LoginCall extends BackendCall {
	private final String username;
	private final String password;

	private void checkUsername(String username) {
		if (username == null || username.length() == 0) {
			Errors.throwInvalidUserName(username);
		}
	}

	private void checkPassword(String password) {
		if (password == null || password.length() == 0) {
			Errors.throwInvalidPassword(password);
		}
	}

	/**
	 * Both credentials go to the Errors helpers when null or empty, before anything is stored.
	 */
	public LoginCall(String username, String password) {
		checkUsername(username);
		checkPassword(password);

		this.username = username;
		this.password = password;
	}

	@Override
	protected Object parseResponse(HttpResponse response) {
		return parseLoginResponse(response);
	}

	protected LoginResponse parseLoginResponse(HttpResponse response) {
		try {
			if (response.responseCode == HttpURLConnection.HTTP_OK) {
				final String responseString = new String(response.body);
				return new LoginResponse(responseString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected HttpRequest createRequest() {
		HttpRequest.Builder b = HttpRequest.builder();
		b.setUrl(BackendApi.LOGIN);
		b.setMethod("POST");
		// Encoding each value keeps characters such as & or = in a password from splitting the
		// form body. The iphone=true flag is sent with every login.
		b.setBody(String.format("username=%s&password=%s&iphone=true", urlEncode(username), urlEncode(password)).getBytes());
		return b.build();
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
