/*
 * Parses playlist text line by line into an ordered entry list within the constructor, so an
 * M3UFile exists only when fully parsed; otherwise an M3UParseError is thrown. Tag lines go to
 * parseTag, which picks the entry class by name and hands it the text after the colon. Those
 * classes read numbers through the shared helpers here.
 */
package tv.justin.m3u;

import java.util.ArrayList;
import java.util.List;

/**
 * An M3U playlist: after the #EXTM3U header, its known tags and its URIs in file order.
 * Blank lines, comments and unknown tags are skipped.
 */
public class M3UFile
{
    private final List<M3UEntry> entries = new ArrayList<M3UEntry>();

    public M3UFile(String text)
    {
        if (text == null)
        {
            throw new M3UParseError("No playlist text.");
        }
        boolean header = false;
        // Splits on CRLF, LF or a lone CR, and each line is trimmed, so mixed line endings and
        // padding are accepted.
        for (String line : text.split("\r?\n|\r"))
        {
            line = line.trim();
            if (line.length() == 0)
            {
                continue;
            }
            // Blank lines before the header are allowed, but the first non-blank line must be
            // exactly #EXTM3U.
            if (!header)
            {
                if (!line.equals("#EXTM3U"))
                {
                    throw new M3UParseError("Missing #EXTM3U header.");
                }
                header = true;
            }
            else if (line.startsWith("#"))
            {
                M3UEntry tag = parseTag(line);
                if (tag != null)
                {
                    entries.add(tag);
                }
            }
            else
            {
                entries.add(new M3UUri(line));
            }
        }
        // Reached when the text is empty or all blank, because the loop then never saw a header
        // line.
        if (!header)
        {
            throw new M3UParseError("Missing #EXTM3U header.");
        }
    }

    /** Returns the entry for a known tag, or null for a comment or an unknown tag. */
    private static M3UEntry parseTag(String line)
    {
        // For #EXTINF:9.5,Intro the name is #EXTINF and the value 9.5,Intro; a repeated #EXTM3U or
        // a comment matches no name and yields null.
        int colon = line.indexOf(':');
        String name = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1).trim();
        if (name.equals("#EXTINF"))
        {
            return new ExtInf(value);
        }
        if (name.equals("#EXT-X-STREAM-INF"))
        {
            return new ExtXStreamInf(value);
        }
        if (name.equals("#EXT-X-TARGETDURATION"))
        {
            return new ExtXTargetDuration(value);
        }
        if (name.equals("#EXT-X-MEDIA-SEQUENCE"))
        {
            return new ExtXMediaSequence(value);
        }
        if (name.equals("#EXT-X-VERSION"))
        {
            return new ExtXVersion(value);
        }
        return null;
    }

    /**
     * Returns the parser's own list, not a copy.
     */
    public List<M3UEntry> getEntries()
    {
        return entries;
    }

    /**
     * Trims the text and turns a NumberFormatException into an M3UParseError naming the tag; the
     * long and float helpers below do the same.
     */
    static int parseInt(String tag, String text)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw new M3UParseError("Bad number in " + tag + ": " + text);
        }
    }

    static long parseLong(String tag, String text)
    {
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw new M3UParseError("Bad number in " + tag + ": " + text);
        }
    }

    static float parseFloat(String tag, String text)
    {
        try
        {
            return Float.parseFloat(text.trim());
        }
        catch (NumberFormatException e)
        {
            throw new M3UParseError("Bad number in " + tag + ": " + text);
        }
    }
}
