/*
 * Holds the parsed login JSON and exposes its password hash, its user name, and the
 * iphone_device_token value, which getToken returns as the login token.
 */
package tv.justin.backend;

import org.json.JSONException;

import tv.justin.json.JsonMessage;

public class LoginResponse extends JsonMessage {
	/**
	 * This field is marked alwaysRead = false, unlike the other fields.
	 */
	@JsonMessage.Json(alwaysRead = false)
	private String message;
	@JsonMessage.Json
	private String password_hash;
	@JsonMessage.Json
	private String user;
	@JsonMessage.Json
	private String iphone_device_token;
	@JsonMessage.Json
	private String session_key;

	public LoginResponse(String jsonData) throws JSONException {
		super(jsonData);
	}

	public String getPasswordHash() {
		return password_hash;
	}

	public String getToken() {
		return iphone_device_token;
	}

	public String getUserName() {
		return user;
	}
}
