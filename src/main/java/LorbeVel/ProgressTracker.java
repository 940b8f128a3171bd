package LorbeVel;

class ProgressTracker {
   long total = 0L;
   /** The number of items done so far. */
   long done = 0L;
   private int percent = -1;

   /** Whether the work tracked may go on: false once the thread doing it was interrupted. */
   static boolean checkRunning(ProgressTracker tracker) {
      return !Thread.currentThread().isInterrupted();
   }

   /** Counts count more items done and updates the percentage. */
   static void advance(ProgressTracker tracker, long count) {
      tracker.done += count;
      tracker.percentOf(tracker.done);
   }

   /**
    * Returns -1 until both total and done are positive, and keeps the last percentage otherwise;
    * for example total 200, done 50 gives 25.
    */
   int percentOf(long done) {
      if(this.total > 0L && done > 0L) {
         this.percent = (int)(100L * done / this.total);
      }

      return this.percent;
   }
}
