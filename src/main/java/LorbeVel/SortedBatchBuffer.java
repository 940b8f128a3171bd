package LorbeVel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * External sort: keys and values collect in memory, each full batch is sorted and written as a
 * run, and runs are merged on read.
 */
class SortedBatchBuffer extends IndexSorter implements SortBuffer {
    private SortContext source;
    private ArrayList<SortKey> keys;
    private ArrayList<Target> compVals;
    private ArrayList<ValueWriter> chunkBuffers;
    private SortedResultCollection result;

    @Override
    public void init(SortContext source) throws Exception {
        this.source = source;
        this.keys = new ArrayList();
        this.compVals = new ArrayList();
        this.chunkBuffers = new ArrayList();
        this.result = null;
    }

    @Override
    public void add(SortKey k, Target value) throws Exception {
        this.source.getMonitor().checkCancelled();
        this.keys.add(k);
        this.compVals.add(value);
        // The source decides when a batch is full; each full batch becomes one sorted run.
        if (this.source.isBatchFull(this.keys.size())) {
            this.flushBatch();
        }

    }

    @Override
    public Collection<Target> getResult(int maxBuffer) throws Exception {
        // Pending entries are flushed first so the snapshot covers every added entry.
        if (this.keys.size() > 0) {
            this.flushBatch();
        }

        this.result = this.snapshot(maxBuffer);
        return this.result;
    }

    @Override
    public SortResult getSortedResult(int maxBuffer) throws Exception {
        // Before init, there is nothing to merge and an empty result is returned.
        if (this.keys == null) {
            return new SortResult(new ArrayList(), new ArrayList());
        } else {
            if (this.keys.size() > 0) {
                this.flushBatch();
            }

            ArrayList results = new ArrayList();
            ArrayList keys = new ArrayList();
            int numBuffers = this.chunkBuffers.size();
            ArrayList readers = new ArrayList();
            int[] chunkSizes = new int[numBuffers];
            SortRunStore store = this.source.getEncryptor();

            int i;
            for (i = 0; i < numBuffers; ++i) {
                DataReader reader = store.finishRun(this.chunkBuffers.get(i));
                readers.add(reader);
                chunkSizes[i] = reader.readInt();
            }

            ExternalSortMerger merger = new ExternalSortMerger(readers, chunkSizes, this.source, maxBuffer);

            try {
                while (merger.hasNext()) {
                    results.add(merger.nextRow());
                    keys.add(merger.getLastKey());
                }
            } finally {
                // Every opened reader is closed, even when merging fails.
                for (i = 0; i < readers.size(); ++i) {
                    ((DataReader) readers.get(i)).close();
                }

            }

            return new SortResult(results, keys);
        }
    }

    @Override
    public void dispose() {
        if (this.result != null) {
            this.result.release();
            this.result = null;
        }

        if (this.source != null) {
            this.source.getEncryptor().clearRuns();
            this.source = null;
        }

        this.keys = null;
        this.compVals = null;
        this.chunkBuffers = null;
    }


    @Override
    protected int compare(int a, int b) {
        SortKey ka = this.keys.get(a);
        SortKey kb = this.keys.get(b);
        // A null key sorts before a non-null one and two nulls are equal; a non-null key against a
        // null one is left to the comparator.
        return ka == null ? (kb == null ? 0 : -Integer.MAX_VALUE) : this.source.getComparator().compare(ka, kb);
    }

    @Override
    protected void swap(int a, int b) {
        // Keys and values are swapped together so each value stays paired with its key during the
        // sort.
        SortKey tmpk = this.keys.get(a);
        this.keys.set(a, this.keys.get(b));
        this.keys.set(b, tmpk);
        Target tmpv = this.compVals.get(a);
        this.compVals.set(a, this.compVals.get(b));
        this.compVals.set(b, tmpv);
    }

    private void flushBatch() throws Exception {
        this.sort(this.keys.size());
        SortRunStore store = this.source.getEncryptor();
        ResultCodec serializer = this.source.getCodec();

        ValueWriter writer = store.createRun();

        int i;
        int count = this.keys.size();
        // The entry count is written ahead of the entries so a reader knows how many to read.
        writer.writeInt(count);

        for (i = 0; i < count; ++i) {
            serializer.writeKey(writer, this.keys.get(i));
            serializer.writeTarget(writer, this.compVals.get(i));
        }

        writer.flush();
        this.chunkBuffers.add(writer);
        // The lists are cleared only after the run is finished and recorded, so a failed write
        // leaves the batch in memory.
        this.keys.clear();
        this.compVals.clear();
        this.source.onBatchFlushed();
    }

    private SortedResultCollection snapshot(int maxBuffer) throws Exception {
        int i;
        int n = this.chunkBuffers.size();
        ArrayList chunkReaders = new ArrayList();
        int[] chunkSizes = new int[n];
        SortRunStore store = this.source.getEncryptor();

        for (i = 0; i < n; ++i) {
            DataReader reader = store.finishRun(this.chunkBuffers.get(i));
            chunkReaders.add(reader);
            chunkSizes[i] = reader.readInt();
        }

        return new SortedResultCollection(chunkReaders, chunkSizes, this.source, maxBuffer);
    }
}
