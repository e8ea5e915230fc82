/*
 * Exercises HlsChannel and HlsChannelStream against the local replacement site, which is started
 * fresh before each test and stopped after it. The tests cover renewing a refused channel token,
 * switching variants, waiting for a segment the list does not show yet, failing quickly once the
 * channel goes offline, and dropping data from later segments when skip moves fewer bytes than
 * asked.
 */
package tv.justin.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.TestSite;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.SequenceExpiredError;
import tv.justin.error.VariantNotAvailableError;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class HlsChannelTest {
    private VideoSite site;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own channel and no
     * token or playlist carries over.
     */
    private final HlsChannel channel = new HlsChannel("kittencam");

    @Before
    public void startSite() throws Exception {
        site = TestSite.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void refusedTokenIsRenewedAndVariantChangeKeepsTokenAndPlaylist() {
        // Planting a token the site refuses makes getPlaylist fetch a new one. The stale object is
        // replaced, and the playlist then lists four variants.
        ChannelToken stale = new ChannelToken("kittencam", "expired", "forged");
        channel.token = stale;
        HlsPlaylist playlist = channel.getPlaylist();
        assertNotSame(stale, channel.token);
        assertEquals(4, playlist.variants.size());

        ChannelToken token = channel.token;
        // setVariant does not reject an unknown id. The id is checked when fetchSegmentList runs,
        // which is where 4k fails with VariantNotAvailableError.
        channel.setVariant("360p");
        channel.fetchSegmentList();
        assertEquals("360p", channel.variant.id);
        channel.setVariant("4k");
        assertThrows(VariantNotAvailableError.class, channel::fetchSegmentList);
        // Neither the variant change nor the failed fetch drops the token or swaps the cached
        // playlist object.
        assertSame(token, channel.token);
        assertSame(playlist, channel.playlist);
    }

    @Test
    public void unlistedSequenceIsAwaitedAndExpiredOneFails() throws Exception {
        channel.setVariant("240p");
        int last = channel.getLastSequence();
        // The server lists the next segment within two seconds; until then the list is reloaded.
        InputStream segment = channel.getSegmentStream(last + 1);
        assertEquals(0x47, segment.read());
        segment.close();
        // The reload done while waiting is visible afterwards: the list now ends past the old last
        // sequence.
        assertTrue(channel.segmentList.getLastSegment().sequence > last);
        // getSegmentUrl places the segment's relative uri under the current 240p variant path.
        assertEquals("http://usher.videosite.example/hls/kittencam/240p/7.ts",
                channel.getSegmentUrl(new MediaSegment(7, "7.ts", 2)).toString());
        // A sequence ten below the last listed one has left the list, so the channel reports it
        // expired instead of waiting for it.
        assertThrows(SequenceExpiredError.class, () -> channel.getSegmentStream(last - 10));
    }

    /** Runs the call on a spare thread, so a call that never returns fails the test. */
    private static void assertFailsSoon(ThrowingRunnable call) throws Exception {
        // The assertion runs inside the task, so a wrong exception type comes out of task.get as
        // an ExecutionException. The daemon flag keeps a hung call from holding the JVM open after
        // the 10-second timeout.
        FutureTask<InvalidHttpResponseError> task =
                new FutureTask<>(() -> assertThrows(InvalidHttpResponseError.class, call));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void offlineChannelFailsInsteadOfRetrying() throws Exception {
        channel.setVariant("240p");
        // The playlist is loaded while the site is online, so only the later request meets the
        // offline channel. The fresh channel on the last line covers the case where no playlist is
        // cached yet.
        channel.getPlaylist();
        site.setOnline("kittencam", false);
        assertFailsSoon(channel::getLastSequence);
        assertFailsSoon(new HlsChannel("kittencam")::getPlaylist);
    }

    @Test
    public void laterSegmentsDropTheWholeHeaderWhenTheNetworkSkipsLess() {
        // Caps each skip call at 188 bytes, so dropping a longer run of bytes needs several skip
        // calls.
        HlsChannel slow = new HlsChannel("kittencam") {
            @Override
            public InputStream getSegmentStream(int sequenceNumber) throws IOException {
                return new FilterInputStream(super.getSegmentStream(sequenceNumber)) {
                    @Override
                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 188));
                    }
                };
            }
        };
        HlsChannelStream stream = new HlsChannelStream(slow, HlsVariant.Quality.Low);
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        // The first segment comes through whole as 1880 bytes. The second read returns 752 bytes
        // fewer, which means all 752 were skipped across several capped skip calls. The data then
        // starts with 0x47.
        assertEquals(1880, stream.read(buffer, 4096));
        buffer.clear();
        assertEquals(1880 - 752, stream.read(buffer, 4096));
        assertEquals(0x47, buffer.get(0));
    }
}
