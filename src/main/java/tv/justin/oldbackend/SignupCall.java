/*
 * Builds a form-encoded signup body once, at construction, and posts it to the user/create.json
 * endpoint when the call is executed. The outcome becomes a SignupResult. Any 2xx status counts as
 * success with no message. Any other status has its error body parsed as JSON, and the error field
 * becomes the message. If that body fails to parse, a localized generic message is used instead.
 * The request helper, responseCode and errorBody all come from BackendCall.
 */
package tv.justin.oldbackend;

import android.text.TextUtils;

import org.json.JSONException;

import tv.justin.JTVApplication;
import tv.justin.R;
import tv.justin.backend.call.LoginCall;
import tv.justin.json.JsonMessage.Json;
import tv.justin.json.JsonMessage;
import tv.justin.util.JLog;

/**
 * Sends one signup request and maps the HTTP status to a SignupResult.
 */
public class SignupCall extends BackendCall {
    private String requestBody;

    public SignupCall(String username, String password, String email, String birthday) {
        super(true);
        JLog.logObject(this, username, birthday, email);

        assert(!TextUtils.isEmpty(username));
        assert(!TextUtils.isEmpty(password));
        assert(!TextUtils.isEmpty(email));

        // Each value is URL-encoded before joining, so an '&' or '=' inside a password or email
        // cannot split or add form fields. birthday is not asserted non-empty and is encoded as
        // given.
        requestBody = String.format("username=%s&password=%s&email=%s&birthday=%s",
                LoginCall.urlEncode(username), LoginCall.urlEncode(password),
                LoginCall.urlEncode(email), LoginCall.urlEncode(birthday));
    }

    @Override
    public Object execute() {
        return performSignup();
    }

    @Override
    protected long getTimeout() {
        JLog.logObject(this);

        return 0;
    }

    public SignupResult performSignup() {
        JLog.logObject(this);

        request("user/create.json", requestBody);

        SignupResult result;

        // Integer division groups statuses by hundreds. For example, 201 / 100 is 2 and counts as
        // success, while 409 / 100 is 4 and goes to error parsing.
        if (responseCode / 100 == 2) {
            result = new SignupResult(true, null);
        } else {
            try {
                SignupError errorResponse = new SignupError(errorBody);
                result = new SignupResult(false, errorResponse.error);
            } catch (JSONException e) {
                JLog.logThrowable("JTV-Backend", e);
                // Reached when the error body is not valid JSON, so the caller still gets a
                // readable failure message rather than an exception.
                String errorMsg = JTVApplication.getInstance().getString(R.string.signup_error_unknown);
                result = new SignupResult(false, errorMsg);
            }
        }

        return result;
    }

    static class SignupError extends JsonMessage {
        @JsonMessage.Json
        String error;

        SignupError(String json) throws JSONException {
            super(json);
        }
    }

    /**
     * success is true only for a 2xx status. message is null on success and holds the server's
     * error text or the fallback text otherwise.
     */
    public static class SignupResult {
        public final boolean success;
        final public String message;

        SignupResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
