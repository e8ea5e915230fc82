/*
 * Checks that md5 writes each of its sixteen digest bytes as two hex digits.
 */
package tv.justin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void md5WritesTwoHexDigitsForEveryByte() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(""));
    }
}
