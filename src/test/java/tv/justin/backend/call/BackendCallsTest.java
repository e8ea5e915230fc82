/*
 * Checks two backend calls, once against the local replacement site and once against hand-built
 * responses. The follow test logs in through the site to get a token. It then drives FollowCall
 * through the six FollowResult values it asserts, where each step depends on the follow state the
 * step before it left. The category test feeds raw JSON to parseCategoryList and checks the
 * sorting, the skipping of an incomplete entry, and the error type raised for an empty body and
 * for a body that is not an object.
 */
package tv.justin.backend.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.TestSite;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.FollowCall.FollowResult;
import tv.justin.backend.http.HttpResponse;
import tv.justin.data.Category;
import tv.justin.data.Subcategory;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.JsonParseError;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {
    @Test
    public void followCallTellsItsSixResults() throws Exception {
        VideoSite site = TestSite.start();
        try {
            // tester already follows kittencam.
            String token = ((LoginResponse) new LoginCall("tester", "secret").execute()).getToken();
            // These four calls must stay in this order. Following again is AlreadyFollowing, the
            // first unfollow succeeds, the second unfollow finds nothing to remove, and following
            // once more succeeds.
            assertEquals(FollowResult.AlreadyFollowing, follow("kittencam", token, true));
            assertEquals(FollowResult.UnfollowSuccess, follow("kittencam", token, false));
            assertEquals(FollowResult.AlreadyNotFollowing, follow("kittencam", token, false));
            assertEquals(FollowResult.FollowSuccess, follow("kittencam", token, true));
            // A forged token makes a follow fail with FollowError, and unfollowing an unknown
            // channel gives UnfollowError.
            assertEquals(FollowResult.FollowError, follow("kittencam", "forged", true));
            assertEquals(FollowResult.UnfollowError, follow("nobody", token, false));
        } finally {
            // Stopping the site in finally shuts it down even when an assertion above fails.
            site.stop();
        }
        // An answer for another channel is no success.
        FollowCall call = new FollowCall("kittencam", "tester", "t", true);
        // parseFollowResponse is called directly with a 200 response whose login is not the
        // requested channel, so this check needs no network and can run after the site has
        // stopped.
        assertEquals(FollowResult.FollowError,
                call.parseFollowResponse(new HttpResponse(200, "{\"id\":1,\"login\":\"other\"}".getBytes(), null)));
    }

    /**
     * Runs a FollowCall for user tester synchronously on the test thread. The Object it returns is
     * compared by equality with a FollowResult.
     */
    private static Object follow(String channel, String token, boolean follow) {
        return new FollowCall(channel, "tester", token, follow).execute();
    }

    @Test
    public void categoriesAndSubcategoriesAreSortedByOrder() {
        // The JSON has sports (order 2, with subcategories written out of order), broken (no
        // name), and gaming (order 1). Only two entries are expected, so an entry without a name
        // is skipped and does not fail the whole parse.
        String json = "{\"sports\":{\"name\":\"Sports\",\"order\":2,\"subcategories\":{"
                + "\"cycling\":{\"name\":\"Cycling\",\"short_name\":\"Bikes\",\"order\":2},"
                + "\"football\":{\"name\":\"Football\",\"short_name\":\"Ball\",\"order\":1}}},"
                + "\"broken\":{\"order\":0},\"gaming\":{\"name\":\"Gaming\",\"order\":1}}";
        List<?> list = new CategoryListCall().parseCategoryList(new HttpResponse(200, json.getBytes(), null));
        assertEquals(2, list.size());
        Category gaming = (Category) list.get(0), sports = (Category) list.get(1);
        assertEquals("gaming sports", gaming.keyword + " " + sports.keyword);
        assertEquals(0, gaming.getSubcategories().size());
        // football (order 1) comes before cycling (order 2) even though cycling is written first.
        // getName returns the short_name value Ball, not name.
        Subcategory first = (Subcategory) sports.getSubcategories().get(0);
        assertEquals("football Ball", first.keyword + " " + first.getName());

        // An empty body raises InvalidHttpResponseError, while JSON that is an array instead of an
        // object raises JsonParseError.
        assertThrows(InvalidHttpResponseError.class,
                () -> new CategoryListCall().parseCategoryList(new HttpResponse(200, new byte[0], null)));
        assertThrows(JsonParseError.class,
                () -> new CategoryListCall().parseCategoryList(new HttpResponse(200, "[1]".getBytes(), null)));
    }
}
