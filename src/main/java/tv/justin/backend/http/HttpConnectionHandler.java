/*
 * Static helpers that open connections only for http URLs with a host, and look up responses in a
 * shared in-memory map keyed by URL string.
 */
package tv.justin.backend.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import tv.justin.error.Errors;

public class HttpConnectionHandler {

    private static final HashMap cache = new HashMap();

    public static HttpConnection openConnection(URL url) throws IOException {
        validateUrl(url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return new HttpConnection(conn);
    }

    public static synchronized HttpResponse getCachedResponse(String url) {
        return (HttpResponse) cache.get(url);
    }

    /**
     * Rejects any protocol other than plain "http", so "https" fails too, and rejects a missing or
     * empty host; in either case the URL goes to Errors.throwInvalidUrl.
     */
    protected static void validateUrl(URL url) {
        if (!("http".equals(url.getProtocol()))) {
            Errors.throwInvalidUrl(url);
        }

        String host = url.getHost();
        if (host == null || host.length() == 0) {
            Errors.throwInvalidUrl(url);
        }
    }
}
