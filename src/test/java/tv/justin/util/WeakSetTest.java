/*
 * Tests that WeakSet holds members by identity and drops entries whose references are cleared.
 * References are cleared by hand through the package-visible references list, so no garbage
 * collection is needed.
 */
package tv.justin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WeakSetTest {
    /**
     * Clearing the WeakReference at an index has the same effect as a collection, but
     * deterministically.
     */
    private static void collect(WeakSet set, int index) {
        ((WeakReference<?>) set.references.get(index)).clear();
    }

    private static List<Object> members(WeakSet set) {
        List<Object> members = new ArrayList<Object>();
        for (Object o : set) {
            members.add(o);
        }
        return members;
    }

    @Test
    public void membersAreHeldByIdentityAndClearedOnesAreDropped() {
        WeakSet set = new WeakSet();
        // a and b are equal but distinct objects, so a second add of a is refused while b is
        // added, showing identity rather than equals.
        String a = new String("x"), b = new String("x"), c = "c", d = "d";
        assertTrue(set.add(a));
        assertFalse(set.add(a));
        assertTrue(set.add(b));
        assertTrue(set.add(c));
        assertTrue(set.add(d));

        // With b's entry cleared, iteration skips it and the list is down to three references.
        collect(set, 1);
        assertEquals(Arrays.asList(a, c, d), members(set));
        assertEquals(3, set.references.size());

        // After a is cleared and c removed, only d remains and one reference is left, so the
        // cleared entry was purged as well.
        collect(set, 0);
        assertTrue(set.remove(c));
        assertFalse(set.remove(c));
        assertEquals(Arrays.asList(d), members(set));
        assertEquals(1, set.references.size());

        // With d cleared and a added again, the set ends with a alone in a single reference.
        collect(set, 0);
        assertTrue(set.add(a));
        assertEquals(Arrays.asList(a), members(set));
        assertEquals(1, set.references.size());
    }
}
