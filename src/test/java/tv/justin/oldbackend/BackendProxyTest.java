/*
 * Checks how BackendProxy delivers the results of calls it runs in the background. Successes and
 * errors reach the listener on the main looper, and a call whose own onError returns true keeps
 * the error away from the listener. Three calls run in order, one while the local site is up and
 * two after it stops. TestSite.waitFor pumps the main looper until each outcome is seen.
 */
package tv.justin.oldbackend;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.TestSite;
import tv.justin.backend.call.CategoryListCall;
import tv.justin.error.BaseError;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class BackendProxyTest {
    @Test
    public void answersReachListenerOnMainThreadUnlessTheCallHandlesItsError() throws Exception {
        final List<String> heard = new ArrayList<String>();
        BackendProxy.BackendListener<List<?>> listener = new BackendProxy.BackendListener<List<?>>() {
            public void onResponse(Object call, List<?> response) {
                // Records the thread kind together with the result, so a callback made off the
                // main looper shows up as other in the final list.
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "main " + response.size() : "other");
            }

            public void onError(Object call, BaseError error) {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? error.getClass().getSimpleName() : "other");
            }
        };
        VideoSite site = TestSite.start();
        BackendProxy.getInstance().execute(new CategoryListCall(), listener);
        TestSite.waitFor(() -> heard.size() == 1);
        site.stop();
        final List<BaseError> handled = new ArrayList<BaseError>();
        // onError returns the result of List.add, which is true. That marks the error as handled,
        // so the listener hears nothing from this call.
        BackendProxy.getInstance().execute(new CategoryListCall() {
            @Override
            public boolean onError(BaseError err) {
                return handled.add(err);
            }
        }, listener);
        TestSite.waitFor(() -> handled.size() == 1);
        // The same failing call without the override reaches the listener's onError. The final
        // list holds eight categories from the first call, then the connection failure.
        BackendProxy.getInstance().execute(new CategoryListCall(), listener);
        TestSite.waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("main 8", "HttpConnectionError"), heard);
    }
}
