package tv.justin.m3u;

/**
 * Base type of the entries of an M3U file: the tags it knows and the URIs.
 */
public abstract class M3UEntry
{
}
