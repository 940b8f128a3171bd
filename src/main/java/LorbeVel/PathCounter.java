package LorbeVel;

import java.util.Hashtable;

/**
 * Counts path occurrences, matching by name, by value, or both depending on the join mode.
 */
class PathCounter extends PathResultBase {
   private int mode;
   private ParserWrapper3 matcher;

   public PathCounter(ResultSet2 results, int index, JoinItem join) throws Exception {
      super(results, index, join);
      this.mode = JoinModes.getMode(join);
   }

   private boolean isNameMode() {
      // Mode 0 enables both name and value matching.
      return this.mode == 1 || this.mode == 0;
   }

   private boolean isValueMode() {
      return this.mode == 2 || this.mode == 0;
   }

   private String lookupPattern(String name) {
      for(int i = 0; i < this.matcher.countItems(); ++i) {
         if (StringUtils.equalsIgnoreCase(name, this.matcher.getAttributeName(i))) {
            return this.matcher.getAttributeValue(i);
         }
      }

      return null;
   }

   protected String toRowPath(String path) {
      return StringUtils.isNullOrEmpty(path) ? "/*/*" : path;
   }

   protected void releaseDocument(boolean release) throws Exception {
      if (release) {
         this.matcher = null;
      }

   }

   protected boolean selectElement(String path, int index) {
      return this.matcher != null && this.matcher.isSet(this.elementPath(path, index, true));
   }

   protected String textAt(String path) throws Exception {
      return this.matcher.isSet(path) ? this.matcher.getComment() : null;
   }

   protected int childCount() {
      return this.matcher.countColumns();
   }

   protected String childName(int index) {
      return this.matcher.getColumnName(index);
   }

   protected boolean[] loadDocument(String text, String path) {
      this.matcher = new ParserWrapper3();
      this.matcher.setFlag(true);
      this.matcher.setName(text);
      this.matcher.finish();
      // A path ending in an index already selects one element, so the first flag is false.
      boolean endsWithIndex = path.trim().endsWith("]");
      return new boolean[]{!endsWithIndex, false};
   }

   protected String columnValue(String name) {
      if (this.matcher == null) {
         return null;
      } else {
         String result = null;
         if (this.isNameMode()) {
            result = this.lookupPattern(name);
         }

         // Falls back to value matching only when name lookup found nothing.
         if (StringUtils.isNullOrEmpty(result) && this.isValueMode()) {
            result = super.columnValue(name);
         }

         return result;
      }
   }

   protected void addCount(String key, Hashtable<String, int[]> counts) {
      // A new key starts at {1,0} and is then incremented, so it ends at {1,1}.
      int[] entry = counts.containsKey(key) ? counts.get(key) : new int[]{1, 0};
      entry[1]++;
      counts.put(key, entry);
   }
}
