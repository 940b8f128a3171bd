package LorbeVel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * K-way merge over sorted runs. Each run keeps one buffered head, and the smallest head is taken
 * each step by a linear scan.
 */
class ExternalSortMerger implements Iterator {

   private final ArrayList<DataReader> runs;

   private final ArrayList<SortKey> headKeys;

   private final ArrayList<Target> headRows;

   /**
    * Holds the rows still unread in each run. The array is passed in and counted down here, so the
    * caller's copy changes.
    */
   private final int[] runLengths;

   private final SortContext sortContext;

   /**
    * A negative limit means no limit; otherwise at most that many rows are emitted.
    */
   private final int limit;

   private int emitted;

   private Target nextRow;

   private SortKey currentKey;

   private SortKey lastKey;

   ExternalSortMerger(ArrayList<DataReader> runs, int[] runLengths, SortContext sortContext, int limit) {
      this.runs = runs;
      this.runLengths = runLengths;
      this.sortContext = sortContext;
      this.limit = limit;
      this.emitted = 0;
      int runCount = runs.size();
      this.headKeys = new ArrayList<>();
      this.headRows = new ArrayList<>();

      for(int i = 0; i < runCount; ++i) {
         this.headKeys.add(null);
         this.headRows.add(null);
      }

      try {
         for(int i = 0; i < runCount; ++i) {
            this.fillHead(i);
         }
      } catch (Exception e) {
         throw new RuntimeException(ExceptionWrapper.wrapWithCause(e, new ErrorBuilder("External sort: failed to initialize merge heads.")));
      }

      // One row is read ahead, so hasNext is simple and a limit of 0 gives an empty iterator.
      this.nextRow = this.readNextRow();
   }

   @Override
   public boolean hasNext() {
      return this.nextRow != null;
   }

   public Target nextRow() {
      if(this.nextRow == null) {
         throw new NoSuchElementException("External sort: merge iterator advanced past end.");
      } else {
         Target row = this.nextRow;
         // lastKey is the key of the row just returned; currentKey already belongs to the next row
         // read ahead.
         this.lastKey = this.currentKey;
         this.nextRow = this.readNextRow();
         return row;
      }
   }

   @Override
   public void remove() {
      throw new RuntimeException(ExceptionWrapper.wrap(new ErrorBuilder("External sort: merge iterator does not support remove.")));
   }

   SortKey getLastKey() {
      return this.lastKey;
   }

   private Target readNextRow() {
      try {
         if(this.limit >= 0 && this.emitted >= this.limit) {
            return null;
         } else {
            // Cancellation is checked once per row emitted.
            this.sortContext.getMonitor().checkCancelled();
            int runIndex = this.selectSmallestRun();
            if(runIndex < 0) {
               return null;
            } else {
               this.currentKey = this.headKeys.get(runIndex);
               Target row = this.headRows.get(runIndex);
               ++this.emitted;
               // The head is refilled only after its row has been taken, because fillHead
               // overwrites that slot.
               this.fillHead(runIndex);
               return row;
            }
         }
      } catch (Exception e) {
         throw new RuntimeException(ExceptionWrapper.wrapWithCause(e, new ErrorBuilder("External sort: failed to read merged row.")));
      }
   }

   private void fillHead(int runIndex) throws Exception {
      if(this.runLengths[runIndex] > 0) {
         ResultCodec codec = this.sortContext.getCodec();
         DataReader reader = this.runs.get(runIndex);
         this.headKeys.set(runIndex, codec.readKey(reader));
         this.headRows.set(runIndex, codec.readTarget(reader));
         --this.runLengths[runIndex];
      } else {
         // A null key marks an exhausted run, and selectSmallestRun skips it.
         this.headKeys.set(runIndex, null);
         this.headRows.set(runIndex, null);
      }

   }

   private int selectSmallestRun() {
      int smallest = -1;

      for(int i = 0; i < this.headKeys.size(); ++i) {
         SortKey key = this.headKeys.get(i);
         // Strict less-than makes the lower run index win ties between equal keys.
         if(key != null && (smallest < 0 || this.sortContext.getComparator().compare(key, this.headKeys.get(smallest)) < 0)) {
            smallest = i;
         }
      }

      return smallest;
   }

   @Override
   public Object next() {
      return this.nextRow();
   }
}
