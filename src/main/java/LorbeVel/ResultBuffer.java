package LorbeVel;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Targets go to an attached cache while it is active, otherwise to the local list. skipCount hides
 * the leading cached entries instead of removing them.
 */
class ResultBuffer implements TargetCollector {

    private final ArrayList<Target> items = new ArrayList<>(); 
    private TargetCollector source; 
    private boolean sourceActive;
    private boolean sourceDone;
    private int skipCount; 

    ResultBuffer() {
    }

    ResultBuffer(TargetCollector cache) {
        if (cache != null) {
            attachSource(cache);
        }
    }

    void attachSource(TargetCollector cache) {
        source = cache;
        sourceActive = true;
    }

    boolean hasSource() {
        return source != null && sourceActive;
    }

    @Override
    public void add(Target target) throws Exception {
        if (hasSource()) {
            source.add(target);
        } else {
            items.add(target);
        }
    }

    @Override
    public int size() {
        if (hasSource()) {
            // Clamped at 0 in case the cache shrank below skipCount.
            return Math.max(0, source.size() - skipCount);
        }
        return items.size();
    }

    @Override
    public Collection<Target> getAll() throws Exception {
        if (!hasSource()) {
            return items;
        }

        Collection<Target> backing = source.getAll();
        if (skipCount > 0) {
            return new SkippingView(backing, skipCount);
        }

        return backing;
    }

    @Override
    public void clear() {
        items.clear();
        skipCount = 0;
        if (source != null) {
            source.clear();
            // After detachSource, one clear() reactivates the cache. Otherwise it stays as it was.
            sourceActive = !sourceDone;
            sourceDone = false;
        }
    }

    public void addAll(Collection<? extends Target> items) throws Exception {
        for (Target item : items) {
            add(item);
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    void detachSource() {
        if (source != null) {
            source.clear();
            sourceActive = false;
            sourceDone = true;
        }
    }

    @Override
    public void release() {
        items.clear();
        skipCount = 0;
        if (source != null) {
            source.clear();
            source = null;
        }
        sourceActive = false;
    }

    /**
     * Ignored while a cache is active.
     */
    @Override
    public void offer(Target e) {
        if (!hasSource()) {
            items.add(e);
        }
    }

    @Override
    public void addLimited(Collection<Target> items, int limit) throws Exception {
        // Does nothing unless a cache is active, the opposite of offer.
        if (!hasSource()) return;

        int counter = 0;
        for (Target item : items) {
            if (counter++ >= limit) {
                break;
            }
            add(item);
        }
    }

    void skip(int count) {
        if (hasSource()) {
            // Capped at the cache size. For example, skipping 5 over 3 cached entries gives a
            // skipCount of 3.
            skipCount = Math.min(skipCount + count, source.size());
        } else {
            int count0 = Math.min(count, items.size());
            if (count0 > 0) {
                items.subList(0, count0).clear();
            }
        }
    }

    /**
     * Cuts the local list to its first index entries. It has no effect on a cache or when index is
     * at or past the size.
     */
    void truncate(int index) {
        if (!hasSource() && index < items.size()) {
            items.subList(index, items.size()).clear();
        }
    }

    // view over the backing collection that leaves out its first entries
    static class SkippingView extends AbstractCollection<Target> {
        private final Collection<Target> backing;
        private final int skip;
        private final int count;

        SkippingView(Collection<Target> backing, int skip) {
            this.backing = backing;
            this.skip = skip;
            // Size is fixed when the view is made and does not track later changes to backing.
            this.count = Math.max(0, backing.size() - skip);
        }

        @Override
        public Iterator<Target> iterator() {
            Iterator<Target> it = backing.iterator();
            int remaining = skip;
            while (remaining > 0 && it.hasNext()) {
                it.next();
                remaining--;
            }
            return it;
        }

        @Override
        public int size() {
            return count;
        }
    }
}
