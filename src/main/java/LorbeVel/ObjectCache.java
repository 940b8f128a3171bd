package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keys are allocated stream ids. The low two bits give the kind, and each kind has its own count
 * limit.
 */
class ObjectCache
{
    private Hashtable map;
    private long nextId;
    private StreamHost owner;
    private Vector freeIds;
    private long limitA;
    private long limitB;
    private long limitC;
    private long limitD;
    
    public ObjectCache(final StreamHost owner) {
        this.map = new Hashtable();
        this.nextId = 0L;
        this.owner = null;
        this.freeIds = new Vector();
        this.limitA = 0L;
        this.limitB = 0L;
        this.limitC = 0L;
        this.limitD = 0L;
        this.owner = owner;
    }
    
    public StreamEntry createEntry(final boolean bidirectional, final boolean clientInitiated) {
        final long nextKey = this.nextKey(bidirectional, clientInitiated);
        return this.insert(nextKey);
    }
    
    /**
     * Returns null when the key's kind is at its limit; nothing is inserted in that case.
     */
    public StreamEntry insert(final long key) {
        if (!this.hasCapacity(key)) {
            return null;
        }
        final StreamEntry entry = new StreamEntry(this.owner, key);
        TimeSource.mapPut(this.map, Long.valueOf(key), entry);
        return entry;
    }
    
    public StreamEntry find(final long key) {
        return (StreamEntry)TimeSource.mapGet(this.map, Long.valueOf(key));
    }
    
    /**
     * The removed id is recorded as freed, but nextKey never reuses it.
     */
    public void remove(final long key) {
        this.map.remove(Long.valueOf(key));
        this.freeIds.add(Long.valueOf(key));
    }
    
    public void releaseAll() {
        final ElementIterator keyIterator = TimeSource.keyIterator(this.map);
        while (keyIterator.moveNext()) {
            this.freeIds.add(Long.valueOf(((Long)keyIterator.getCurrent()).longValue()));
        }
        this.map.clear();
    }
    
    /**
     * This is a linear scan, and an id freed more than once appears once per release.
     */
    public boolean isFree(final long key) {
        for (int i = 0; i < this.freeIds.size(); ++i) {
            if (((Long)this.freeIds.get(i)).longValue() == key) {
                return true;
            }
        }
        return false;
    }
    
    public long getLimitA() {
        return this.limitA;
    }
    
    public void setLimitA(final long limitA) {
        this.limitA = limitA;
    }
    
    public long getLimitB() {
        return this.limitB;
    }
    
    public void setLimitB(final long limitB) {
        this.limitB = limitB;
    }
    
    public long getLimitC() {
        return this.limitC;
    }
    
    public void setLimitC(final long limitC) {
        this.limitC = limitC;
    }
    
    public long getLimitD() {
        return this.limitD;
    }
    
    public void setLimitD(final long limitD) {
        this.limitD = limitD;
    }
    
    // the two low bits of a key select which limit applies
    private boolean hasCapacity(final long key) {
        // The server and client roles swap limits A/C and B/D for the same bit pattern. This is
        // because the bits describe the stream from the initiator's view.
        final int kind = (int)(key & 0x3L);
        final int countByKind = this.countByKind(kind);
        long limit = 0L;
        if (kind == 0) {
            limit = (this.owner.isServer() ? this.getLimitC() : this.getLimitA());
        }
        else if (kind == 1) {
            limit = (this.owner.isServer() ? this.getLimitA() : this.getLimitC());
        }
        else if (kind == 2) {
            limit = (this.owner.isServer() ? this.getLimitD() : this.getLimitB());
        }
        else {
            limit = (this.owner.isServer() ? this.getLimitB() : this.getLimitD());
        }
        // Every limit starts at 0, so nothing can be inserted until the limits are set.
        return countByKind < limit;
    }
    
    private int countByKind(final int kind) {
        int count = 0;
        final ElementIterator keyIterator = TimeSource.keyIterator(this.map);
        while (keyIterator.moveNext()) {
            if ((((Long)keyIterator.getCurrent()).longValue() & 0x3L) == kind) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Key = nextId*4, plus 1 if clientInitiated is false, plus 2 if bidirectional is false. For
     * example, nextId 3, bidirectional false, clientInitiated true gives 14.
     */
    private long nextKey(final boolean bidirectional, final boolean clientInitiated) {
        long key = this.nextId << 2 & Long.MAX_VALUE;
        if (!clientInitiated) {
            ++key;
        }
        if (!bidirectional) {
            key += 2L;
        }
        ++this.nextId;
        return key;
    }
}
