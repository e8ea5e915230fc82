/*
 * Parses a variant stream tag's attribute list into its bandwidth, video id and optional pixel
 * size. Attributes are read left to right into a map, so a repeated name keeps its last value;
 * then the wanted ones are picked out and the rest are ignored.
 */
package tv.justin.m3u;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * #EXT-X-STREAM-INF:attribute list. BANDWIDTH is required; the id comes from VIDEO and the
 * resolution from RESOLUTION (each null when absent).
 */
public class ExtXStreamInf extends M3UEntry
{
    /** NAME=value, the value either a quoted string (commas allowed) or plain up to the next comma. */
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s*([A-Z0-9-]+)=(\"[^\"]*\"|[^\",]*)\\s*(,|$)");

    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");

    public final String id;

    public final long bandwidth;

    public final Point resolution;

    ExtXStreamInf(String value)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(value);
        // Each match must begin exactly at pos, and its trailing comma is consumed. For
        // BANDWIDTH=800000,RESOLUTION=640x360, pos goes 0, 17, then 35 and stops. An empty value
        // never enters the loop and then fails for lacking BANDWIDTH.
        for (int pos = 0; pos < value.length(); pos = m.end())
        {
            m.region(pos, value.length());
            if (!m.lookingAt())
            {
                throw new M3UParseError("Bad EXT-X-STREAM-INF attributes: " + value);
            }
            String v = m.group(2);
            attributes.put(m.group(1), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
        }

        String b = attributes.get("BANDWIDTH");
        if (b == null)
        {
            throw new M3UParseError("EXT-X-STREAM-INF without BANDWIDTH.");
        }
        bandwidth = M3UFile.parseLong("BANDWIDTH", b);
        id = attributes.get("VIDEO");

        String r = attributes.get("RESOLUTION");
        if (r == null)
        {
            resolution = null;
        }
        else
        {
            // The whole value must be digits x digits, e.g. 1280x720 gives Point(1280, 720); digit
            // runs too large for an int fail in parseInt.
            Matcher rm = RESOLUTION.matcher(r);
            if (!rm.matches())
            {
                throw new M3UParseError("Bad RESOLUTION: " + r);
            }
            resolution = new Point(M3UFile.parseInt("RESOLUTION", rm.group(1)), M3UFile.parseInt("RESOLUTION", rm.group(2)));
        }
    }
}
