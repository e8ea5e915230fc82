/*
 * Walks WeakSet's reference list in place, removing cleared entries as it goes. hasNext finds and
 * caches the next live object, and next hands it over and clears the cache.
 */
package tv.justin.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;

class WeakSetIterator implements Iterator {
    private int index;
    private Object current;
    final WeakSet weakSet;

    WeakSetIterator (WeakSet weakSet) {
        this.weakSet = weakSet;
    }

    @Override
    public boolean hasNext() {
        // skips and drops cleared references until a live one is found
        while (current == null && index < this.weakSet.references.size()) {
            current = ((WeakReference)this.weakSet.references.get(index)).get();
            if (current == null) {
                // index is not advanced because the removal shifts the next entry into this slot.
                this.weakSet.references.remove(index);
            } else {
                index++;
            }
        }
        return current != null;
    }

    @Override
    public Object next() {
        // Callers must call hasNext first; calling next alone returns null and does not advance.
        Object next = current;
        current = null;
        return next;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }


}
