/*
 * Tests paged list calls of the old backend against the local site. StreamListCall and
 * ChannelListCall load pages through BackendProxy, whose state is reset before each test. The
 * first test shows that paging moves the offset by the limit, and that stream answers come from
 * the cache until reset while the followed-channels list is fetched again. The second test covers
 * an error answer and call equality.
 */
package tv.justin.oldbackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.TestSite;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.data.BroadcastItem;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class BroadcastListCallTest {
    /**
     * Pattern whose placeholders the call fills with limit and offset. The cache key is the API
     * base plus this pattern formatted, as the check after loadMore shows.
     */
    private static final String STREAMS = "stream/list.json?limit=%d&offset=%d&category=!gaming";
    private VideoSite site;

    @Before
    public void startSite() throws Exception {
        site = TestSite.start();
        // Clears the shared proxy state so an answer cached by an earlier test is not served here.
        BackendProxy.getInstance().reset();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private static List<String> users(List<BroadcastItem> items) {
        List<String> users = new ArrayList<String>();
        for (BroadcastItem item : items) {
            users.add(item.getUser());
        }
        return users;
    }

    @Test
    public void pagesMoveByTheLimitAndCachedAnswersLastUntilReset() {
        StreamListCall streams = new StreamListCall(STREAMS);
        streams.load();
        List<String> first = users(streams.getItems());
        assertEquals(8, first.size());
        // loadMore asks for the second page with limit 20 and offset 20. The first page held only
        // 8 streams, so the answer is an empty array, and that answer is cached under the full
        // URL.
        streams.loadMore();
        assertEquals(0, streams.getItems().size());
        assertEquals("[]", new String(BackendProxy.getInstance().getCache().get(
                "http://api.videosite.example/api/" + String.format(STREAMS, 20, 20), 60000)));

        // The stream list is served from the cache; the followed-channels list never is.
        String token = ((LoginResponse) new LoginCall("tester", "secret").execute()).getToken();
        ChannelListCall followed = new ChannelListCall(
                "user/favorites/tester.json?live=true&limit=%d&offset=%d&iphone_access_token=" + token);
        followed.load();
        assertEquals(Arrays.asList("kittencam"), users(followed.getItems()));
        // Taking kittencam offline empties followed.getItems without another load. The stream list
        // still returns the first eight users from the cache, and only after reset does it show
        // seven.
        site.setOnline("kittencam", false);
        assertEquals(0, followed.getItems().size());
        streams.load();
        assertEquals(first, users(streams.getItems()));
        BackendProxy.getInstance().reset();
        assertEquals(7, streams.getItems().size());
    }

    @Test
    public void errorAnswerGivesNoItemsAndCallsEqualByClassAndPattern() {
        // A forged token makes the site answer 401. The call ends with no items but keeps the
        // response code and the error body.
        ChannelListCall favourites = new ChannelListCall("user/favorites/tester.json?limit=%d&offset=%d&iphone_access_token=x");
        favourites.load();
        assertEquals(0, favourites.getItems().size());
        assertEquals(401, favourites.responseCode);
        assertTrue(favourites.errorBody.contains("Invalid token"));

        // Equality depends only on the call class and the pattern string, so equal calls share a
        // hashCode, and changing either one makes them unequal.
        assertEquals(new StreamListCall(STREAMS), new StreamListCall(STREAMS));
        assertEquals(new StreamListCall(STREAMS).hashCode(), new StreamListCall(STREAMS).hashCode());
        assertNotEquals(new StreamListCall(STREAMS), new ChannelListCall(STREAMS));
        assertNotEquals(new StreamListCall(STREAMS), new StreamListCall(STREAMS + "&language=en"));
    }
}
