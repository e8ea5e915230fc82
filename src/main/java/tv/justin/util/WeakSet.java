/*
 * Keeps objects through weak references so membership does not stop garbage collection. add and
 * remove compare by identity and drop cleared references they pass, and iteration goes through
 * WeakSetIterator, which reads this list directly.
 */
package tv.justin.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakSet implements Iterable {
   ArrayList references = new ArrayList();

    public boolean add (Object object) {
        for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
            Object referent = ((WeakReference)iterator.next()).get();
            // Identity, not equals, decides duplicates; an existing entry returns false before
            // later cleared references are pruned.
            if (referent == object) return false;
            if (referent == null) {
                iterator.remove();
            }
        }

        references.add(new WeakReference(object));

        return true;
    }

    /**
     * Returns true only if this exact instance was present, pruning cleared references seen before
     * it.
     */
    public boolean remove (Object object) {
        for (Iterator iterator = references.iterator(); iterator.hasNext(); ) {
            Object referent = ((WeakReference)iterator.next()).get();
            if (referent == object) {
                iterator.remove();
                return true;
            }
            if (referent == null) {
                iterator.remove();
            }
        }

        return false;
    }

    @Override
    public Iterator iterator() {
        return new WeakSetIterator(this);
    }
}
