/*
 * Tests JsonMessage, which fills the fields marked @Json from the JSON object text given to its
 * constructor. The small subclasses here cover long and String arrays, arrays of nested messages,
 * an optional field and an unsupported List field. The Stream data class covers nested objects, an
 * optional title and type checks. Each failing case here surfaces as a JSONException from the
 * constructor.
 */
package tv.justin.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.data.Stream;

@RunWith(RobolectricTestRunner.class)
public class JsonMessageTest {
    static class Tag extends JsonMessage {
        @Json String name;

        Tag(String json) throws JSONException {
            super(json);
        }
    }

    static class Tagged extends JsonMessage {
        @Json long[] ids;
        @Json String[] words;
        @Json Tag[] tags;
        /**
         * alwaysRead = false makes score optional: the empty-arrays case below leaves it out and
         * still parses.
         */
        @Json(alwaysRead = false) double score;

        Tagged(String json) throws JSONException {
            super(json);
        }
    }

    static class Unsupported extends JsonMessage {
        @Json List<String> names;

        Unsupported(String json) throws JSONException {
            super(json);
        }
    }

    /**
     * Nested channel object. Its login supplies Stream.getUser, and screen_cap_url_large supplies
     * the thumbnail URL.
     */
    private static final String CHANNEL = "{\"id\":109,\"login\":\"kittencam\",\"title\":\"Kittens\","
            + "\"screen_cap_url_small\":\"s\",\"screen_cap_url_medium\":\"m\",\"screen_cap_url_large\":\"l\","
            + "\"screen_cap_url_huge\":\"h\"}";

    @Test
    public void requiredFieldsMustBePresentAndOptionalOnesMayBeMissing() throws Exception {
        // channel_count is read as the view count and channel_subscription as the favourite flag,
        // and stream_type live makes isLive true.
        Stream stream = new Stream("{\"id\":7,\"channel_count\":3,\"title\":\"Nursery\",\"stream_type\":\"live\","
                + "\"channel_subscription\":true,\"channel\":" + CHANNEL + "}");
        assertEquals("7 3 Nursery kittencam l", stream.getId() + " " + stream.getViewCount() + " "
                + stream.getTitle() + " " + stream.getUser() + " " + stream.getThumbnailUrl());
        assertTrue(stream.isLive() && stream.isFavourite());
        // Without title the getter returns null, and a stream_type other than live is not live.
        Stream untitled = new Stream("{\"id\":7,\"channel_count\":3,\"stream_type\":\"archive\","
                + "\"channel_subscription\":false,\"channel\":" + CHANNEL + "}");
        assertNull(untitled.getTitle());
        assertFalse(untitled.isLive());

        // Failures: null text, an array instead of an object, a nested channel missing login, no
        // channel at all, and a string where id needs a number.
        for (String bad : new String[] {null, "[]", "{\"id\":7,\"channel_count\":3,\"stream_type\":\"live\","
                + "\"channel_subscription\":false,\"channel\":" + CHANNEL.replace("\"login\"", "\"user\"") + "}",
                "{\"id\":7,\"channel_count\":3,\"stream_type\":\"live\",\"channel_subscription\":false}",
                "{\"id\":\"seven\",\"channel_count\":3,\"stream_type\":\"live\",\"channel_subscription\":false,"
                        + "\"channel\":" + CHANNEL + "}"}) {
            assertThrows(String.valueOf(bad), JSONException.class, () -> new Stream(bad));
        }
    }

    @Test
    public void arrayFieldsHoldValuesOrNestedMessages() throws Exception {
        // Numbers fill long[], strings fill String[], and each object in tags becomes a Tag parsed
        // the same way. A score of 0.5 shows the double is read when present.
        Tagged t = new Tagged("{\"ids\":[1,2,3],\"words\":[\"a\",\"b\"],\"tags\":[{\"name\":\"x\"},{\"name\":\"y\"}],"
                + "\"score\":0.5}");
        assertArrayEquals(new long[] {1, 2, 3}, t.ids);
        assertArrayEquals(new String[] {"a", "b"}, t.words);
        assertEquals("x y", t.tags[0].name + " " + t.tags[1].name);
        assertEquals(0.5, t.score, 0);
        // Empty JSON arrays give zero-length arrays, not null.
        assertEquals(0, new Tagged("{\"ids\":[],\"words\":[],\"tags\":[]}").tags.length);

        // Failures: a nested Tag missing its name, tags given as an object instead of an array,
        // and a string inside the long array.
        for (String bad : new String[] {"{\"ids\":[1],\"words\":[\"a\"],\"tags\":[{\"title\":\"x\"}]}",
                "{\"ids\":[1],\"words\":[\"a\"],\"tags\":{\"name\":\"x\"}}", "{\"ids\":[\"a\"],\"words\":[],\"tags\":[]}"}) {
            assertThrows(bad, JSONException.class, () -> new Tagged(bad));
        }
        assertThrows(JSONException.class, () -> new Unsupported("{\"names\":[]}"));
    }
}
