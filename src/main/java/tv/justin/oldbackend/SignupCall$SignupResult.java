package tv.justin.oldbackend;

/**
 * message is null on success. On failure it holds the server's error or a localized fallback.
 */
public class SignupCall$SignupResult {
    public final boolean success;
    final public String message;

    SignupCall$SignupResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
