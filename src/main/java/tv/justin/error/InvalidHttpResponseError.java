/*
 * Carries the request URL and the HttpResponse of a rejected request. HlsChannel reads
 * getResponse().responseCode to decide between clearing its state after a 403 and rethrowing.
 */
package tv.justin.error;

import tv.justin.backend.http.HttpResponse;

/**
 * Error that indicates a response that is not considered valid.
 */
public class InvalidHttpResponseError extends BaseError
{
    private final String url;
    private final HttpResponse response;

    public InvalidHttpResponseError(String requestUrl, HttpResponse responseData)
    {
        super("Invalid HTTP response.", null);
        this.url = requestUrl;
        this.response = responseData;
    }

    @Override
    public String describe()
    {
        // Both values go through %s, so a null URL or response prints as "null".
        return String.format("URL: %s\nResponse: %s\n", url, response);
    }

    public HttpResponse getResponse()
    {
        return response;
    }

}
