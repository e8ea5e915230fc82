/*
 * Parses a master M3U playlist into HlsVariant entries and maps five quality levels onto them. The
 * constructor steps depend on their order. Parsing pairs each EXT-X-STREAM-INF tag with the URI
 * that follows it, validation checks the pairing and that at least one variant exists, and sorting
 * puts bandwidth in ascending order. chooseQualities then tags the variants, and mapQualities
 * fills the lookup table. getVariantId afterwards answers Quality-to-id queries from that table.
 */
package tv.justin.hls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.justin.m3u.ExtXStreamInf;
import tv.justin.m3u.M3UEntry;
import tv.justin.m3u.M3UFile;
import tv.justin.m3u.M3UParseError;
import tv.justin.m3u.M3UUri;
import tv.justin.util.Tested;

/**
 * Representation of a HLS playlist file.
 * Represents an M3U master playlist, i.e. one that contains HLS tags
 * and refers to different variants of the stream with various quality.
 */
@Tested
public class HlsPlaylist extends M3UFile
{
    /** All available variants, sorted by bandwidth. */
    public final List variants = new ArrayList();

    /** Quality -> variant mapping. */
    private Map qualityMap = new HashMap();

    /** Tracks last StreamInf tag seen during the parsing. */
    private ExtXStreamInf pendingStreamInf;

    public HlsPlaylist(String data)
    {
        super(data);
        parseEntries();
        validateEntries();
        // Ascending bandwidth via HlsVariant.compareTo. Both quality steps rely on index 0 being
        // the lowest and the last index the highest.
        Collections.sort(variants);
        chooseQualities();
        mapQualities();
    }

    private void parseEntries()
    {
        for (M3UEntry e : getEntries())
        {
            // A pending tag means the very next entry must be a URI.
            if (pendingStreamInf != null)
            {
                attachUri(e);
            }
            else
            {
                handleTagOrUri(e);
            }
        }
    }

    /** Adds a variant seen during the parsing process. */
    private void addVariant(ExtXStreamInf si, M3UUri uri)
    {
        // A stream tag without an id is dropped together with its URI. If every tag lacks an id,
        // validateEntries fails with "No video variants". A missing resolution becomes 0x0.
        if (si.id != null)
        {
            int width, height;
            if (si.resolution != null)
            {
                width = si.resolution.x;
                height = si.resolution.y;
            }
            else
            {
                width = height = 0;
            }
            variants.add(new HlsVariant(si.id, si.bandwidth, width, height, uri.uri));
        }
    }

    private void attachUri(M3UEntry e)
    {
        if (e instanceof M3UUri)
        {
            addVariant(pendingStreamInf, (M3UUri) e);
            pendingStreamInf = null;
        }
        else
        {
            // Any entry between the tag and its URI, even another tag, is rejected.
            throw new M3UParseError("EXT-X-STREAMINF tag is not followed by a URI.");
        }
    }

    private void assignQualities(HlsVariant.Quality... qualities)
    {
        int index = 0;
        // Tags variants 0, 1, 2 and so on in the order the qualities are given. With more than
        // five variants, only the five lowest are tagged, and the rest keep a null quality.
        for (HlsVariant.Quality q : qualities)
        {
            HlsVariant info = (HlsVariant) variants.get(index);
            info.setQuality(q);
            qualityMap.put(q, info);
            ++index;
        }
    }

    private void validateEntries()
    {
        // Catches a stream tag at the end of the file with no URI after it.
        if (pendingStreamInf != null)
        {
            throw new M3UParseError("EXT-X-STREAMINF tag is not followed by a URI.");
        }
        if (variants.isEmpty())
        {
            throw new M3UParseError("No video variants found in playlist.");
        }
    }

    private void handleTagOrUri(M3UEntry e)
    {
        if (e instanceof ExtXStreamInf)
        {
            pendingStreamInf = (ExtXStreamInf) e;
        }
        else if (e instanceof M3UUri)
        {
            throw new M3UParseError("URI without a preceding EXT-X-STREAMINF tag.");
        }
        // Ignore other tags.
    }

    private void mapQualities()
    {
        int size = variants.size();
        int last = size - 1;
        // Overwrites the entries written by assignQualities and gives every Quality a variant.
        // With 3 variants (last=2): Lowest 0, Low 0, Medium 1, High 2, Highest 2. With 6 (last=5):
        // Lowest 0, Low 1, Medium 2, High 4, Highest 5, while chooseQualities had tagged index 3
        // as High.
        qualityMap.put(HlsVariant.Quality.Lowest,  variants.get(0));
        qualityMap.put(HlsVariant.Quality.Low,     variants.get(last > 3 ? 1 : 0));
        qualityMap.put(HlsVariant.Quality.Medium,  variants.get(last / 2));
        qualityMap.put(HlsVariant.Quality.High,    variants.get(last > 2 ? last - 1 : last));
        qualityMap.put(HlsVariant.Quality.Highest, variants.get(last));
    }

    /**
     * Maps ordered variants one-on-one to qualities.
     * - If there is exactly 1 variant: medium.
     * - If there are 2 variants: first is low, last is high.
     * - 3 variants means low - medium - high
     * - 4 variants: low - medium - high - highest
     * - more than 4 variants: lowest - low - medium - high - highest
     */
    private void chooseQualities()
    {
        switch (variants.size())
        {
            case 1: assignQualities(HlsVariant.Quality.Medium); break;
            case 2: assignQualities(HlsVariant.Quality.Low, HlsVariant.Quality.High); break;
            case 3: assignQualities(HlsVariant.Quality.Low, HlsVariant.Quality.Medium, HlsVariant.Quality.High); break;
            case 4: assignQualities(HlsVariant.Quality.Low, HlsVariant.Quality.Medium, HlsVariant.Quality.High, HlsVariant.Quality.Highest); break;
            default: assignQualities(HlsVariant.Quality.Lowest,
                                     HlsVariant.Quality.Low,
                                     HlsVariant.Quality.Medium,
                                     HlsVariant.Quality.High,
                                     HlsVariant.Quality.Highest);
        }
    }

    public String getVariantId(HlsVariant.Quality quality)
    {
        // The lookup finds a variant for any non-null Quality, because mapQualities fills all five
        // keys.
        return ((HlsVariant) qualityMap.get(quality)).id;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result;

        if (object == this)
        {
            result = true;
        }
        else if (!(object instanceof HlsPlaylist))
        {
            result = false;
        }
        else
        {
            HlsPlaylist p = (HlsPlaylist) object;
            // Compares only the sorted variant lists. Quality tags are ignored, since
            // HlsVariant.equals does not look at them.
            result = variants.equals(p.variants);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return variants.hashCode();
    }

}
