/*
 * Runs one HttpRequest and yields an HttpResponse. It first asks HttpConnectionHandler for a
 * cached response under the request URL and only goes to the network when none is found. The
 * network path keeps the open HttpConnection in a field, so the private steps must run in the
 * order execute uses: open, then write the body, then read the response. Any IOException along
 * that path is rethrown as HttpConnectionError, which must be unchecked because execute declares
 * no checked exception.
 */
package tv.justin.backend.http;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.justin.error.HttpConnectionError;

public class HttpCall {
    private final HttpRequest request;

    private HttpResponse response;

    private HttpConnection connection;
    public HttpCall(HttpRequest request) {
        this.request = request;
    }

    private void loadFromCache() {
        response = HttpConnectionHandler.getCachedResponse(request.url);
    }

    private HttpConnection openConnection() throws IOException {
        URL url = new URL(request.url);
        connection = HttpConnectionHandler.openConnection(url);
        connection.setRequestMethod(request.method);
        return connection;
    }

    /**
     * Only a POST with a non-null body sends data. setDoOutput(true) has to come before
     * getOutputStream, and the stream is closed in finally so a failed write still releases it.
     */
    private void writeRequestBody() throws IOException {
        if ("POST".equals(request.method) && request.body != null) {
            connection.setDoOutput(true);
            OutputStream output = new DataOutputStream(connection.getOutputStream());
            try {
                output.write(request.body);
                output.flush();
            } finally {
                output.close();
            }
        }
    }

    private void readResponse() throws IOException {
        int responseCode = connection.getResponseCode();
        // The normal body is read only for codes below 400, so 200 reads it and 404 leaves it
        // null; the error body is attempted for every code.
        byte[] responseBody = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? readBody() : null, errorBody = readErrorBody();
        response = new HttpResponse(responseCode, responseBody, errorBody);
    }

    private byte[] readBody() throws IOException {
        InputStream s = connection.getInputStream();
        return (s != null) ? ByteStreams.toByteArray(s) : null;
    }

    /**
     * Swallows IOException and returns null, so a missing or unreadable error stream never fails
     * the call.
     */
    private byte[] readErrorBody() {
        try {
            InputStream errorStream = connection.getErrorStream();
            if (errorStream != null) {
                return ByteStreams.toByteArray(errorStream);
            }
        } catch (IOException e) {}
        return null;
    }

    public HttpResponse execute() {
        loadFromCache();
        if (response != null) {
            return response;
        }
        try {
            openConnection();
            writeRequestBody();
            readResponse();
            return response;
        } catch (IOException e) {
            throw new HttpConnectionError(e);
        }
    }
}
