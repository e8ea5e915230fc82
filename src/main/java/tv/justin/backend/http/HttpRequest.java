/*
 * Immutable description of an HTTP call made by Builder: a URL, a method and an optional body.
 * Builder's build checks the fields before copying them in.
 */
package tv.justin.backend.http;

public class HttpRequest {

    public final byte[] body;
    public final String method;
    public final String url;

    HttpRequest(Builder builder) {
        body = builder.body;
        method = builder.method;
        url = builder.url;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        byte[] body;
        /**
         * Defaults to GET, so a request built without setMethod must not carry a body.
         */
        String method = "GET";
        String url;

        Builder() {}

        /**
         * Throws an unchecked RuntimeException with the formatted message, which ends the build.
         */
        private void fail(String message, Object... args) {
            throw new RuntimeException(String.format(message, args));
        }

        private void validateUrl() {
            if (url == null || url.length() == 0) {
                fail("URL is empty or null.");
            }

            if (!url.startsWith("http://")) {
                fail("Invalid URL protocol.");
            }
        }

        private void validateBody() {
            if ("GET".equals(method) && body != null) {
                fail("GET request with POST DATA.");
            }
        }

        private void validateMethod() {
            if (!"GET".equals(method) && !"POST".equals(method)) {
                fail("Invalid HTTP httpMethod: %s", method);
            }
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            validateUrl();
            validateMethod();
            validateBody();
            return new HttpRequest(this);
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }
    }
}
