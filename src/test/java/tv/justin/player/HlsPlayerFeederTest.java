/*
 * Checks HlsPlayerFeeder's read loop with a stubbed producer and a stubbed stream. Each read must
 * start at the current ring position and ask for the smallest of 1880 bytes, the producer's latest
 * budget, and the room left before the ring's end. Each positive read must be passed to
 * updateMarker. The stream ends once the ring has wrapped twice, and the test waits for signalEof
 * before checking the recorded reads.
 */
package tv.justin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.hls.HlsChannel;
import tv.justin.hls.HlsChannelStream;
import tv.justin.hls.HlsVariant;
import tv.justin.jni.MediaProducer;

@RunWith(RobolectricTestRunner.class)
public class HlsPlayerFeederTest {
    /**
     * Ring capacity is taken from the feeder, so the direct buffer given to the producer has the
     * same size.
     */
    private static final int RING = HlsPlayerFeeder.RING_SIZE;

    @Test
    public void readsFollowTheRingAndTheProducerBudget() throws Exception {
        final List<int[]> reads = new ArrayList<int[]>(); // position, asked, budget, returned
        final List<Integer> marked = new ArrayList<Integer>();
        final CountDownLatch eof = new CountDownLatch(1);
        // Latest budget, shared by the producer stub and the stream stub so that each read records
        // the budget it was made under.
        final int[] budget = new int[1];
        // Budget answers: none at first, then 5000, once 700.
        final MediaProducer producer = new MediaProducer(ByteBuffer.allocateDirect(RING)) {
            @Override
            public int updateMarker(int written) {
                marked.add(written);
                budget[0] = marked.size() == 1 ? 0 : marked.size() == 4 ? 700 : 5000;
                return budget[0];
            }

            @Override
            public void signalEof() {
                eof.countDown();
            }
        };
        // Gives up to 1500 bytes a read, and ends once the ring has wrapped twice.
        HlsChannelStream stream = new HlsChannelStream(new HlsChannel("kittencam"), HlsVariant.Quality.Medium) {
            int total;

            @Override
            public int read(ByteBuffer to, int count) {
                int n = total > 2 * RING ? -1 : Math.min(count, 1500);
                reads.add(new int[] {to.position(), count, budget[0], n});
                total += n;
                return n;
            }
        };
        // requestFeed starts feeding, and the test thread only waits on the latch, so every
        // recorded read happens before eof.await returns.
        HlsPlayerFeeder feeder = new HlsPlayerFeeder(stream, producer);
        feeder.requestFeed();
        assertTrue(eof.await(20, TimeUnit.SECONDS));

        int pos = 0, wraps = 0;
        for (int i = 0; i < reads.size(); i++) {
            int[] r = reads.get(i);
            assertEquals("position of read " + i, pos, r[0]);
            // For example, at position RING-1000 with a budget of 5000, the feeder must ask for
            // 1000.
            assertEquals("size of read " + i, Math.min(Math.min(1880, r[2]), RING - pos), r[1]);
            if (r[3] > 0) {
                // The producer is told twice before the first read, so read i's count is marker
                // i+2. With one final -1 read, that gives reads.size() + 1 markers in all.
                assertEquals((Integer) r[3], marked.get(i + 2));
                pos = (pos + r[3]) % RING;
                wraps += pos == 0 ? 1 : 0;
            }
        }
        assertEquals(2, wraps);
        // Markers 0 and 1 come before read 0, marker 2 after read 0, and marker 3, which answers
        // 700, after read 1. The budget in force for read 2 is therefore exactly 700.
        assertEquals(700, reads.get(2)[1]);
        assertEquals(-1, reads.get(reads.size() - 1)[3]);
        assertEquals(reads.size() + 1, marked.size());
    }
}
