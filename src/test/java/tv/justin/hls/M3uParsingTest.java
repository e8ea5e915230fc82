/*
 * Checks the two playlist parsers without any network: HlsPlaylist for master playlists and
 * MediaSegmentList for media playlists. Each test parses valid text and checks the derived fields.
 * It then runs a table of malformed inputs, each of which must raise a named exception. The
 * quality test builds playlists of one to six variants and reads back which variant each Quality
 * picks and which Quality each variant reports.
 */
package tv.justin.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import tv.justin.hls.HlsVariant.Quality;
import tv.justin.m3u.M3UParseError;

public class M3uParsingTest {
    /**
     * Prefix of a stream-info line; the tests append the bandwidth number directly after it.
     */
    private static final String INF = "#EXT-X-STREAM-INF:BANDWIDTH=";

    @Test
    public void masterPlaylistNeedsEachStreamInfDirectlyBeforeItsUri() {
        // A leading blank line and a CRLF after the header are accepted. A comment or an unknown
        // tag may sit between a stream-info line and its URI, but a known tag there is rejected,
        // as the bad rows show. #EXT-X-VERSION after a URI is fine.
        HlsPlaylist playlist = new HlsPlaylist("\n#EXTM3U\r\n"
                + INF + "1200000,CODECS=\"avc1.4d,mp4a.40\",RESOLUTION=854x480,VIDEO=\"480p\"\n"
                + "# a comment and an unknown tag may stand between\n#EXT-X-UNKNOWN:1\nhttp://h/480p/index.m3u8\n"
                + "#EXT-X-VERSION:3\n" + INF + "300000,VIDEO=\"240p\"\nhttp://h/240p/index.m3u8\n"
                + INF + "600000\nhttp://h/noid/index.m3u8\n");
        // Sorted by bandwidth; the variant without VIDEO id is dropped; no RESOLUTION gives 0x0.
        assertEquals(2, playlist.variants.size());
        HlsVariant low = (HlsVariant) playlist.variants.get(0), high = (HlsVariant) playlist.variants.get(1);
        // The 240p variant is written second but comes first because its bandwidth is lower.
        assertEquals("240p 0x0 http://h/240p/index.m3u8", low.id + " " + low.width + "x" + low.height + " " + low.uri);
        assertEquals("480p 854x480 1200000", high.id + " " + high.width + "x" + high.height + " " + high.bandwidth);

        // Bad rows in order: empty text, a tag before #EXTM3U, a header with no variants, a URI
        // with no stream-info line, a stream-info line with no URI, a known tag between
        // stream-info and URI, no BANDWIDTH, a non-numeric BANDWIDTH, a malformed RESOLUTION, and
        // an unclosed quoted VIDEO value.
        for (String bad : new String[] {"", "#EXT-X-VERSION:3\n#EXTM3U\n", "#EXTM3U\n#EXT-X-VERSION:3\n",
                "#EXTM3U\nhttp://h/a.m3u8\n", "#EXTM3U\n" + INF + "1,VIDEO=\"a\"\n",
                "#EXTM3U\n" + INF + "1,VIDEO=\"a\"\n#EXT-X-VERSION:3\nhttp://h/a.m3u8\n",
                "#EXTM3U\n#EXT-X-STREAM-INF:VIDEO=\"a\"\nhttp://h/a.m3u8\n",
                "#EXTM3U\n" + INF + "fast,VIDEO=\"a\"\nhttp://h/a.m3u8\n",
                "#EXTM3U\n" + INF + "1,RESOLUTION=wide,VIDEO=\"a\"\nhttp://h/a.m3u8\n",
                "#EXTM3U\n" + INF + "1,VIDEO=\"a\nhttp://h/a.m3u8\n"}) {
            // The input text is the failure message, so a failing row can be identified.
            assertThrows(bad, M3UParseError.class, () -> new HlsPlaylist(bad));
        }
    }

    @Test
    public void qualitiesMapOntoOneToSixVariants() {
        // Variant index (in bandwidth order) for Lowest, Low, Medium, High, Highest, and each variant's label.
        String[][] expected = {{"00000", "M"}, {"00011", "LH"}, {"00122", "LMH"}, {"00123", "LMHT"},
                {"01234", "WLMHT"}, {"01245", "WLMHT-"}};
        for (String[] e : expected) {
            int n = e[1].length();
            StringBuilder text = new StringBuilder("#EXTM3U\n");
            // Variants are written highest bandwidth first, so the expected indexes rely on the
            // parser's sort. Id v<i> gets bandwidth 100000*(i+1), which makes the digit after v
            // equal to its position in bandwidth order.
            for (int i = n - 1; i >= 0; i--) {
                text.append(INF).append(100000 * (i + 1)).append(",VIDEO=\"v").append(i).append("\"\nhttp://h/v")
                        .append(i).append(".m3u8\n");
            }
            HlsPlaylist playlist = new HlsPlaylist(text.toString());
            Quality[] order = {Quality.Lowest, Quality.Low, Quality.Medium, Quality.High, Quality.Highest};
            StringBuilder ids = new StringBuilder(), labels = new StringBuilder();
            for (Quality q : order) {
                // getVariantId returns an id such as v2, and dropping the leading v leaves its
                // index.
                ids.append(playlist.getVariantId(q).substring(1));
            }
            for (Object v : playlist.variants) {
                Quality q = ((HlsVariant) v).getQuality();
                // Labels are W for Lowest, T for Highest, the first letter for the other Quality
                // names, and - for a variant with no Quality. For one variant, every Quality picks
                // v0, which reports Medium. For four variants, Lowest and Low both pick v0, which
                // reports Low.
                labels.append(q == null ? '-' : q == Quality.Lowest ? 'W' : q == Quality.Highest ? 'T' : q.name().charAt(0));
            }
            assertEquals(n + " variants", e[0] + " " + e[1], ids + " " + labels);
        }
    }

    @Test
    public void segmentListNumbersSegmentsFromMediaSequenceWithinBounds() {
        MediaSegmentList list = new MediaSegmentList("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:41\n#EXTINF:2.000,\n41.ts\n#EXTINF:1.5\n42.ts\n#EXTINF:2,title\n43.ts\n");
        // Version, target duration and media sequence come from their tags. #EXTINF durations may
        // have decimals and an optional title after the comma.
        assertEquals("3 2 41", list.version + " " + list.targetDuration + " " + list.mediaSequence);
        assertEquals("41.ts 43.ts", list.getFirstSegment().uri + " " + list.getLastSegment().uri);
        // Segments are numbered from the media sequence 41, so the second segment is 42, and
        // numbers outside 41 to 43 give null.
        MediaSegment middle = list.getSegment(42);
        assertEquals("42 42.ts 1.5", middle.sequence + " " + middle.uri + " " + middle.duration);
        assertEquals(43, list.getLastSegment().sequence);
        assertNull(list.getSegment(40));
        assertNull(list.getSegment(44));
        // Without #EXT-X-MEDIA-SEQUENCE, numbering starts at 0.
        assertEquals(0, new MediaSegmentList("#EXTM3U\n#EXTINF:2,\n0.ts\n").getFirstSegment().sequence);

        // Parse errors: a tag between #EXTINF and its URI, a URI with no #EXTINF, a trailing
        // #EXTINF with no URI, a non-numeric duration, and a non-numeric media sequence.
        for (String bad : new String[] {"#EXTM3U\n#EXTINF:2,\n#EXT-X-VERSION:3\n1.ts\n", "#EXTM3U\n1.ts\n",
                "#EXTM3U\n#EXTINF:2,\n1.ts\n#EXTINF:2,\n", "#EXTM3U\n#EXTINF:long,\n1.ts\n",
                "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:x\n#EXTINF:2,\n1.ts\n"}) {
            assertThrows(bad, M3UParseError.class, () -> new MediaSegmentList(bad));
        }
        // A list with no segments and a negative media sequence fail with IllegalArgumentException
        // instead of M3UParseError.
        for (String bad : new String[] {"#EXTM3U\n#EXT-X-TARGETDURATION:2\n",
                "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:-1\n#EXTINF:2,\n1.ts\n"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new MediaSegmentList(bad));
        }
    }
}
