/*
 * Checks that an uncaught exception on a background thread produces a send-mail intent with a full
 * report, and is then passed on to the handler that was installed before. Class setup installs a
 * recording handler first. The test throws a three-level error on a fresh thread, and after the
 * class the process's original handler is put back.
 */
package tv.justin.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.justin.m3u.M3UParseError;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Holds the handler present before this class ran, so restore can put it back and later test
     * classes in the same process see no change.
     */
    private static Thread.UncaughtExceptionHandler original;
    /**
     * Filled by the recording handler on the crashing thread and read after join, which orders
     * that write before the read.
     */
    private static final List<Throwable> passedOn = new ArrayList<Throwable>();

    /** Runs before the app starts, so the CrashHandler that JTVApplication installs wraps this one. */
    @BeforeClass
    public static void setPreviousHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionMailsReportAndReachesPreviousHandler() throws Exception {
        // Three levels: IllegalStateException, then M3uParseError carrying the raw line #EXTM3X,
        // then M3UParseError for the missing header. The report must therefore walk the whole
        // cause chain.
        RuntimeException error = new IllegalStateException("player died",
                new M3uParseError("#EXTM3X", new M3UParseError("Missing #EXTM3U header.")));
        Thread thread = new Thread(() -> {
            throw error;
        });
        // join returns only after the thread has died, and the uncaught handler chain runs on that
        // thread before it ends, so the assertions below see the handler's effects.
        thread.start();
        thread.join();

        assertEquals(1, passedOn.size());
        assertSame(error, passedOn.get(0));
        // The report is an ACTION_SEND intent started from the application. Robolectric records
        // the intent instead of launching it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[] {"reports@crash-reports.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).contains("IllegalStateException"));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Each search starts from the last match, so the loop checks that the parts appear in this
        // order and not only that they appear. N/A is expected where an error has no description
        // of its own.
        int at = 0;
        // Outer error first, then each cause, each with class, message, description and stack trace.
        for (String part : new String[] {"java.lang.IllegalStateException", "player died", "N/A",
                "at tv.justin.error.CrashHandlerTest", "tv.justin.error.M3uParseError",
                "M3U parse error. M3UParseError: Missing #EXTM3U header.", "M3U {\n#EXTM3X\n}",
                "tv.justin.error.M3uParseError: M3U parse error.", "tv.justin.m3u.M3UParseError",
                "Missing #EXTM3U header.", "N/A", "tv.justin.m3u.M3UParseError: Missing #EXTM3U header.\n\tat "}) {
            at = text.indexOf(part, at);
            assertTrue(part, at >= 0);
        }
    }
}
