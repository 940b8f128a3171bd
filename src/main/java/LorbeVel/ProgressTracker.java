package LorbeVel;

class ProgressTracker {
   long total = 0L;
   private int percent = -1;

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
