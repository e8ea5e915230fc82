/*
 * Drives Launcher under Robolectric, with a logged-out account in each test, and checks where it
 * goes next: the browse activity with its login dialog, the campaign fields in the last analytics
 * hit sent by EasyTracker, and a registration link that fills in the login name.
 */
package tv.justin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.justin.account.AccountManager;
import tv.justin.ui.browse.BrowseActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() throws Exception {
        TestSite.start();
        // Logging out first makes each test begin without a user, which the login dialog checks
        // rely on.
        AccountManager.getInstance().logout();
    }

    /** Launches like Android does, with an optional URI, and returns the activity Launcher started. */
    private Intent launch(String uri) {
        Intent intent = new Intent(uri == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (uri != null) {
            intent.setData(Uri.parse(uri));
        }
        // setup() runs the activity through its start-up callbacks; Launcher must finish itself
        // and hand over to another activity, whose intent is returned.
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, intent).setup();
        assertTrue(launcher.get().isFinishing());
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    private Map<String, String> lastHit() {
        List<Map<String, String>> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        // Throws when no hit was sent, since the index becomes -1.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void opensTrendingWithLoginDialog() throws Exception {
        Intent next = launch(null);
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        // The returned intent is fed to a real BrowseActivity so that its title and dialogs can be
        // checked.
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        assertEquals("Trending", browse.getActionBar().getTitle());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals("Log in", shadowOf(login).getTitle());
    }

    @Test
    public void launchUriReachesAnalyticsAsCampaign() {
        // utm_source, utm_medium and utm_campaign land in the hit's &cs, &cm and &cn fields.
        launch("http://ads.example/promo?utm_source=news&utm_medium=email&utm_campaign=spring");
        Map<String, String> hit = lastHit();
        assertEquals("news", hit.get("&cs"));
        assertEquals("email", hit.get("&cm"));
        assertEquals("spring", hit.get("&cn"));

        // Without utm parameters, the medium is referral and the source is the referring host.
        launch("http://partner.example/page");
        hit = lastHit();
        assertEquals("referral", hit.get("&cm"));
        assertEquals("partner.example", hit.get("&cs"));
    }

    @Test
    public void registrationUriFillsLoginName() throws Exception {
        // The last path segment of the registration link, newbie, must appear in the login
        // dialog's username field.
        Intent next = launch("streaming.example://registration/successful/newbie");
        Robolectric.buildActivity(BrowseActivity.class, next).setup();
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("newbie", ((EditText) login.findViewById(R.id.txt_username)).getText().toString());
    }
}
