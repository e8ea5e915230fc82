package tv.justin.oldbackend;

import org.json.JSONException;

import tv.justin.json.JsonMessage;
import tv.justin.json.JsonMessage.Json;

/**
 * Parses a failed signup response body. The annotated field receives the server's error text.
 */
class SignupCall$SignupError extends JsonMessage {
    @JsonMessage.Json
    String error;

    SignupCall$SignupError(String json) throws JSONException {
        super(json);
    }
}
