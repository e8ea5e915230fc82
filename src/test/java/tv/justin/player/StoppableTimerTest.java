/*
 * Checks that StoppableTimer, run on Robolectric's main looper, passes a rising count every 1000
 * ms of running time and none while stopped.
 */
package tv.justin.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoppableTimerTest {
    /**
     * No real time passes, so the timer's ticks arrive only through these calls that move the
     * looper clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksCountRunningTimeOnlyAcrossStops() {
        List<Long> ticks = new ArrayList<Long>();
        StoppableTimer timer = new StoppableTimer(ticks::add, 1000);
        timer.start();
        idle(2500);
        timer.stop();
        idle(1);
        // Ticks at 0, 1000 and 2000 ms; the stop at 2500 ms comes before the 3000 ms tick.
        assertEquals(Arrays.asList(0L, 1L, 2L), ticks);
        idle(5000);
        timer.start();
        idle(600);
        assertEquals(3, ticks.size());
        // A second start passes on the time run so far: 2500 + 600 passes the fourth tick.
        timer.start();
        idle(1);
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L), ticks);
        timer.stop();
        idle(5000);
        assertEquals(4, ticks.size());
    }
}
