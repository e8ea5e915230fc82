/*
 * Parses an HLS media playlist into an ordered list of segments. The superclass constructor turns
 * the text into entries. parseEntries pairs each EXTINF tag with the URI entry directly after it
 * and records the version, target duration and media sequence tags. validate then rejects a
 * dangling EXTINF, negative header values or a playlist with no segments. Segments are numbered
 * upward from the media sequence, and getSegment relies on that numbering to map a sequence number
 * back to a list index.
 */
package tv.justin.hls;

import java.util.ArrayList;
import java.util.List;

import tv.justin.error.Errors;
import tv.justin.m3u.ExtInf;
import tv.justin.m3u.ExtXMediaSequence;
import tv.justin.m3u.ExtXTargetDuration;
import tv.justin.m3u.ExtXVersion;
import tv.justin.m3u.M3UEntry;
import tv.justin.m3u.M3UFile;
import tv.justin.m3u.M3UParseError;
import tv.justin.m3u.M3UUri;
import tv.justin.util.Tested;

@Tested
public class MediaSegmentList extends M3UFile {
  public int version;
  public int targetDuration;
  public int mediaSequence;

  private final List segments = new ArrayList();
  /**
   * Set by an EXTINF entry and cleared once its URI is attached; while it is non-null, the next
   * entry must be a URI.
   */
  private ExtInf pendingExtInf;

  public MediaSegmentList(String playlist) {
    super(playlist);
    parseEntries();
    validate();
  }

  private void addSegment(ExtInf extInf, M3UUri uri) {
    // Numbers segments consecutively from mediaSequence: with a media sequence of 100, the third
    // segment added gets 102.
    final int sequence = mediaSequence + segments.size();
    final MediaSegment segment = new MediaSegment(sequence, uri.uri, extInf.duration);
    segments.add(segment);
  }

  private void attachUri(M3UEntry entry) {
    if (!(entry instanceof M3UUri)) {
      throw new M3UParseError("EXTINF tag is not followed by a URI.");
    }

    addSegment(pendingExtInf, (M3UUri) entry);
    pendingExtInf = null;
  }

  /**
   * Entries other than these four tags and URIs fall through and are ignored.
   */
  private void handleHeaderEntry(M3UEntry entry) {
    if (entry instanceof ExtInf) {
      pendingExtInf = (ExtInf) entry;
    } else if (entry instanceof ExtXVersion) {
      version = ((ExtXVersion) entry).version;
    } else if (entry instanceof ExtXTargetDuration) {
      targetDuration = ((ExtXTargetDuration) entry).duration;
    } else if (entry instanceof ExtXMediaSequence) {
      mediaSequence = ((ExtXMediaSequence) entry).sequence;
    } else if (entry instanceof M3UUri) {
      throw new M3UParseError("URI without a preceding EXTINF tag.");
    }
  }

  private void parseEntries() {
    // An EXTINF tag must be directly followed by the URI of its segment.
    for (M3UEntry entry : getEntries()) {
      if (pendingExtInf != null) {
        attachUri(entry);
      } else {
        handleHeaderEntry(entry);
      }
    }
  }

  private void validate() {
    // A playlist ending with EXTINF leaves pendingExtInf set, because the loop never reached a URI
    // for it.
    if (pendingExtInf != null) {
      throw new M3UParseError("EXTINF tag is not followed by a URI.");
    }

    if (version < 0) {
      Errors.throwInvalidArgument("version", version);
    }

    if (targetDuration < 0) {
      Errors.throwInvalidArgument("target duration", targetDuration);
    }

    if (mediaSequence < 0) {
      Errors.throwInvalidArgument("sequence", mediaSequence);
    }

    // Rejecting an empty list keeps index 0 valid for getFirstSegment and getLastSegment.
    if (segments.isEmpty()) {
      Errors.throwInvalidArgument("segment count", segments.size());
    }
  }

  public MediaSegment getFirstSegment() {
    return (MediaSegment) segments.get(0);
  }

  public MediaSegment getSegment(int sequence) {
    // Inverts the numbering in addSegment: sequence 105 with media sequence 100 gives index 5, and
    // any index outside the list returns null.
    final int index = sequence - mediaSequence;
    if (index < 0 || index >= segments.size()) {
      return null;
    }

    return (MediaSegment) segments.get(index);
  }

  public MediaSegment getLastSegment() {
    final int index = segments.size() - 1;
    return (MediaSegment) segments.get(index);
  }

  @Override
  public boolean equals(Object other) {
    boolean isEqual = true;
    if (other != this) {
      if (!(other instanceof MediaSegmentList)) {
        isEqual = false;
      } else {
        final MediaSegmentList otherObj = (MediaSegmentList) other;
        if (version != otherObj.version || targetDuration != otherObj.targetDuration
            || mediaSequence != otherObj.mediaSequence || !segments.equals(otherObj.segments)) {
          isEqual = false;
        }
      }
    }

    return isEqual;
  }

  @Override
  public int hashCode() {
    // Combines the same four values that equals compares, so equal lists produce equal hashes.
    int hash = 17;
    hash = (hash * 31) + version;
    hash = (hash * 31) + targetDuration;
    hash = (hash * 31) + mediaSequence;
    hash = (hash * 31) + segments.hashCode();
    return hash;
  }
}
