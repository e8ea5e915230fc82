/*
 * Holds the shared log tag prefix used by JLog.withTag.
 */
package tv.justin.util;

public class LogTags {
    private LogTags () {}

    static final String JTV = "JTV";
}
