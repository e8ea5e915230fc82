/*
 * Wraps an HttpURLConnection and forwards each call to it unchanged. It exposes a narrow subset of
 * that class: request method, output flag, read timeout, the two response streams, response code
 * and message, and disconnect.
 */
package tv.justin.backend.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpConnection {
    private final HttpURLConnection connection;

    public HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public void setReadTimeout(int readTimeout) {
        connection.setReadTimeout(readTimeout);
    }

    public void setRequestMethod(String requestMethod) throws ProtocolException {
        connection.setRequestMethod(requestMethod);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * Unlike getInputStream, this declares no IOException; HttpURLConnection returns null here
     * when no error body exists.
     */
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }
}
