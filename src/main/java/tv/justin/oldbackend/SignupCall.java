package tv.justin.oldbackend;

import android.text.TextUtils;

import org.json.JSONException;

import tv.justin.JTVApplication;
import tv.justin.R;
import tv.justin.backend.call.LoginCall;
import tv.justin.util.JLog;

/**
 * Sends one signup request and maps the HTTP status to a SignupCall$SignupResult.
 */
public class SignupCall extends BackendCall {
    private String requestBody;

    public SignupCall(String username, String password, String email, String birthday) {
        super(true);
        JLog.logObject(this, username, birthday, email);

        assert(!TextUtils.isEmpty(username));
        assert(!TextUtils.isEmpty(password));
        assert(!TextUtils.isEmpty(email));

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

    public SignupCall$SignupResult performSignup() {
        JLog.logObject(this);

        request("user/create.json", requestBody);

        SignupCall$SignupResult result;

        // Any 2xx status counts as success. For example, 201 / 100 == 2.
        if (responseCode / 100 == 2) {
            result = new SignupCall$SignupResult(true, null);
        } else {
            try {
                SignupCall$SignupError errorResponse = new SignupCall$SignupError(errorBody);
                result = new SignupCall$SignupResult(false, errorResponse.error);
            } catch (JSONException e) {
                JLog.logThrowable("JTV-Backend", e);
                String errorMsg = JTVApplication.getInstance().getString(R.string.signup_error_unknown);
                result = new SignupCall$SignupResult(false, errorMsg);
            }
        }

        return result;
    }
}
