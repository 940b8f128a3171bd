package LorbeVel;

import java.util.Hashtable;

/**
 * Per-query state shared by evaluators such as FilteredRowQuery, which reads its conditions, scope
 * and settings through this context.
 */
public interface QueryContext3 {
   StatementHandle getSchemaInfo();

   SettingsProvider2 getTableInfo();

   ParamList getRowSource();

   int getState();

   QueryPushdown getPushdown();

   TypeMapper3 getTypeMap();

   Param getParam(String name) throws Exception;

   Expression getRowSetFactory();

   MetadataResolver getMetadataResolver();

   /** The metadata resolver under the names the criteria code uses. */
   default MetadataResolver getSequence() {
      return getMetadataResolver();
   }

   default MetadataResolver getOptimizer() {
      return getMetadataResolver();
   }

   ExecSettings getExecSettings();

   ConverterRegistry getConverterRegistry(boolean flag);

   ValueConverter getValueConverter(boolean flag);

   /** The value converter under the names the filters and result sets use. */
   default ValueConverter getConverter(boolean flag) {
      return getValueConverter(flag);
   }

   default ValueConverter getFormatter(boolean flag) {
      return getValueConverter(flag);
   }

   boolean usesRsbTime();

   /** The RSB-time flag under the names the value builders use (the flag their values carry). */
   default boolean getTimeZone() {
      return usesRsbTime();
   }

   default boolean isQuoted() {
      return usesRsbTime();
   }

   default boolean getOptions() {
      return usesRsbTime();
   }

   default boolean getSettings() {
      return usesRsbTime();
   }

   RowComparator getRowComparator();

   /** The comparator under the name the filter code uses. */
   default RowComparator getComparator() {
      return getRowComparator();
   }

   boolean isCaseInsensitive();

   default boolean isIgnoreCase() {
      return isCaseInsensitive();
   }

   /** Case-insensitive filters must compare row groups by value: their hash codes differ by case. */
   default boolean compareByValue() {
      return isCaseInsensitive();
   }

   boolean isInBatch();

   void setInBatch(boolean inBatch);

   /** The same flag under the name the comparison evaluators use. */
   default boolean isNullSafe() {
      return isInBatch();
   }

   default void setNullSafe(boolean nullSafe) {
      setInBatch(nullSafe);
   }

   Hashtable<String, Object> getProperties();

   void addListener(String name, WrappedValue value, InListFilter filter);

   /** Registers a filter under the name the IN-list filters use. */
   default void registerSource(String name, WrappedValue value, InListFilter filter) {
      addListener(name, value, filter);
   }

   boolean fireListeners(String name) throws Exception;

   void flushListeners(String name) throws Exception;

   boolean hasPendingChanges(String name);

   int computeThreadCount(int value) throws Exception;

   void resetTimer();

   void recordElapsed(int state);

   boolean areEquivalent(Expression3 first, Expression3 second);

   SortedRowMap<RowKey, RowValue> createRowMap(int count, CancelFlag cancelFlag) throws Exception;

   ExecRowBuffer createRowBuffer() throws Exception;
}
