/*
 * Checks CacheDB's age-based lookup using the Robolectric application context. get returns the
 * stored bytes only while the entry is younger than the given maximum age in milliseconds, store
 * replaces an entry and restarts its age, and resetTable empties the table.
 */
package tv.justin.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDBTest {
    @Test
    public void entryIsServedUpToItsMaximumAgeAndRenewedByStore() throws Exception {
        CacheDB cache = new CacheDB(RuntimeEnvironment.getApplication());
        byte[] one = {1}, two = {2};
        assertTrue(cache.store("k", one));
        // A maximum age of 0 misses even right after storing.
        assertNull(cache.get("k", 0));
        assertArrayEquals(one, cache.get("k", 60000));
        // The 20 ms pause makes the entry older than 10 ms but still younger than 60000 ms.
        Thread.sleep(20);
        assertNull(cache.get("k", 10));
        assertArrayEquals(one, cache.get("k", 60000));

        assertTrue(cache.store("k", two));
        assertArrayEquals(two, cache.get("k", 10));
        assertNull(cache.get("other", 1000));
        cache.resetTable();
        assertNull(cache.get("k", 1000));
    }
}
