package LorbeVel;

import java.util.Iterator;

/**
 * Adapts an Iterator to moveNext/getCurrent.
 */
class IteratorCursor
    implements ElementIterator {

    private Iterator iterator = null;
    private Object current = null;

    IteratorCursor(final Iterator i) {
        this.iterator = i;
    }

    /**
     * When the iterator is exhausted, current keeps the last element it had.
     */
    @Override
    public boolean moveNext() {
        if (!this.iterator.hasNext()) {
            return false;
        }
        this.current = this.iterator.next();
        return true;
    }

    /**
     * Returns null until the first successful moveNext.
     */
    @Override
    public Object getCurrent() {
        return this.current;
    }
}
