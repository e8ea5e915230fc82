/*
 * Tests HttpRequest.Builder validation and how HttpCall handles real responses. The builder rows
 * show the order of checks: the URL is checked before the protocol, the protocol before the
 * method, and the method before the body rule. The network cases send form-encoded POSTs through
 * the local site, then make a GET after the site has stopped to check how a failed connection is
 * reported.
 */
package tv.justin.backend.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import tv.justin.TestSite;
import tv.justin.error.HttpConnectionError;
import videosite.VideoSite;

public class HttpCallTest {
    private static final String API = "http://api.videosite.example/api/";

    @Test
    public void builderChecksUrlThenMethodThenBody() {
        // Each row holds a URL, a method and the exact expected message. Every builder also gets a
        // one-byte body, so a row fails on the body rule only when both URL and method pass. The
        // https row shows that https is refused here.
        String[][] cases = {{null, "GET", "URL is empty or null."}, {"", "GET", "URL is empty or null."},
                {"https://api.videosite.example/", "PUT", "Invalid URL protocol."},
                {API, "PUT", "Invalid HTTP httpMethod: PUT"}, {API, "GET", "GET request with POST DATA."}};
        for (String[] c : cases) {
            HttpRequest.Builder b = HttpRequest.builder().setUrl(c[0]).setMethod(c[1]).setBody(new byte[1]);
            assertEquals(c[2], assertThrows(RuntimeException.class, b::build).getMessage());
        }
        // Without setMethod the builder defaults to GET, and a POST without setBody builds with a
        // null body instead of failing.
        assertEquals("GET", HttpRequest.builder().setUrl(API).build().method);
        assertNull(HttpRequest.builder().setUrl(API).setMethod("POST").build().body);
    }

    @Test
    public void errorStatusKeepsItsBodyApartAndFailedConnectionIsWrapped() throws Exception {
        VideoSite site = TestSite.start();
        try {
            HttpResponse ok = call(API + "user/login.json", "POST", "username=tester&password=secret");
            assertEquals(200, ok.responseCode);
            assertTrue(new String(ok.body).contains("\"user\":\"tester\""));
            assertNull(ok.errorBody);

            // A 401 puts the payload in errorBody and leaves body null, so a caller must check
            // responseCode before reading body.
            HttpResponse refused = call(API + "user/login.json", "POST", "username=tester&password=wrong");
            assertEquals(401, refused.responseCode);
            assertNull(refused.body);
            assertEquals("{\"error\":\"Invalid username or password\"}", new String(refused.errorBody));

            // A 201 counts as success, so its payload lands in body just as a 200 does.
            HttpResponse created = call(API + "user/create.json", "POST",
                    "username=newbie&password=pw&email=n@example.org&birthday=2000-01-01");
            assertEquals("201 {\"login\":\"newbie\"}", created.responseCode + " " + new String(created.body));
        } finally {
            site.stop();
        }
        // The connection fails, and the IOException is kept as the cause of the
        // HttpConnectionError that execute throws.
        int closedPort = TestSite.closedPort();
        HttpConnectionError error = assertThrows(HttpConnectionError.class,
                () -> call("http://127.0.0.1:" + closedPort + "/", "GET", null));
        assertTrue(error.getCause() instanceof IOException);
    }

    /**
     * Builds and executes a request synchronously. A null body string becomes a null byte array,
     * so a GET is not caught by the builder's POST-data check.
     */
    private static HttpResponse call(String url, String method, String body) {
        return new HttpCall(HttpRequest.builder().setUrl(url).setMethod(method)
                .setBody(body == null ? null : body.getBytes()).build()).execute();
    }
}
