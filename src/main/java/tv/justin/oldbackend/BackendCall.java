package tv.justin.oldbackend;

import java.net.HttpURLConnection;

import tv.justin.backend.http.HttpRequest;
import tv.justin.backend.http.HttpResponse;
import tv.justin.cache.CacheDB;

/**
 * Base of the old API's calls. request() sends one request and keeps its status and error body.
 * A good answer is kept in the response cache and served from there for getTimeout() ms.
 */
public abstract class BackendCall extends tv.justin.backend.BackendCall {
    private static final String API_URL = "http://api.videosite.example/api/";

    private final boolean post;
    private String url;
    private String body;

    protected int responseCode;
    protected String errorBody;

    protected BackendCall(boolean post) {
        this.post = post;
    }

    /**
     * How long, in milliseconds, an answer may be served from the cache. 0 never uses it.
     */
    protected long getTimeout() {
        return 60 * 1000;
    }

    /**
     * Returns the response body, or null when the server answered with an error.
     */
    protected String request(String path, String body) {
        this.url = API_URL + path;
        this.body = body;
        CacheDB cache = BackendProxy.getInstance().getCache();
        byte[] data = cache.get(url, getTimeout());
        if (data != null) {
            responseCode = HttpURLConnection.HTTP_OK;
        } else {
            HttpResponse response = (HttpResponse) super.execute();
            responseCode = response.responseCode;
            errorBody = response.errorBody != null ? new String(response.errorBody) : null;
            data = response.body;
            if (data != null && responseCode == HttpURLConnection.HTTP_OK && getTimeout() != 0) {
                cache.store(url, data);
            }
        }
        return data != null ? new String(data) : null;
    }

    @Override
    protected HttpRequest createRequest() {
        return HttpRequest.builder().setUrl(url).setMethod(post ? "POST" : "GET")
                .setBody(post && body != null ? body.getBytes() : null).build();
    }

    @Override
    protected Object parseResponse(HttpResponse response) {
        return response;
    }
}
