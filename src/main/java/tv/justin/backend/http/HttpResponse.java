/*
 * Immutable result of an HTTP call: the status code plus the raw body and error body bytes, each
 * possibly null. Equality and hashing go by content, so two responses with the same bytes compare
 * equal.
 */
package tv.justin.backend.http;

import java.util.Arrays;

import tv.justin.util.Untested;

public class HttpResponse {
    public final byte[] body;
    public final byte[] errorBody;
    public final int responseCode;

    public HttpResponse(int responseCode, byte[] body, byte[] errorBody) {
        this.responseCode = responseCode;
        this.body = body;
        this.errorBody = errorBody;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof HttpResponse)) {
            return false;
        }
        HttpResponse o = (HttpResponse) object;
        // Arrays.equals treats two null arrays as equal and otherwise compares contents element by
        // element.
        return o.responseCode == responseCode
            && Arrays.equals(o.body, body)
            && Arrays.equals(o.errorBody, errorBody);
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 combining. For example, code 200 with both bodies null gives
        // ((17*31+200)*31+0)*31+0 = 698647.
        int result = 17;
        result = 31 * result + responseCode;
        int bodyHash;
        if (body != null) {
            bodyHash = Arrays.hashCode(body);
        } else {
            bodyHash = 0;
        }
        result = 31 * result + bodyHash;
        int errorBodyHash;
        if (errorBody != null) {
            errorBodyHash = Arrays.hashCode(errorBody);
        } else {
            errorBodyHash = 0;
        }
        return 31 * result + errorBodyHash;
    }

    @Override
    @Untested
    public String toString() {
        // Bytes are decoded with the platform default charset.
        String b = body != null ? new String(body) : null;
        String eb = errorBody != null ? new String(errorBody) : null;
        return String.format("response code: %d body: %s error: %s", responseCode, b, eb);
    }
}
