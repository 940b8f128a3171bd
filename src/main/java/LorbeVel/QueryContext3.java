package LorbeVel;

import java.util.Hashtable;

/**
 * Per-query state shared by evaluators such as FilteredRowQuery, which reads its conditions, scope
 * and settings through this context.
 */
public interface QueryContext3 {
   SchemaInfo getSchemaInfo();

   SettingsProvider2 getTableInfo();

   ParamList getRowSource();

   int getState();

   QueryPushdown getPushdown();

   ExecutionScope getExecutionScope();

   Param getParam(String name) throws Exception;

   Expression getCurrentScope();

   MetadataResolver getMetadataResolver();

   ExecSettings getExecSettings();

   ConverterRegistry getConverterRegistry(boolean flag);

   ValueConverter getValueConverter(boolean flag);

   boolean isPrepared();

   ContextCache getContextCache();

   boolean isCacheable();

   boolean isDistinct();

   void setDistinct(boolean distinct);

   Hashtable<String, Object> getProperties();

   void addFilter(String name, WrappedValue value, InListFilter filter);

   boolean containsName(String name) throws Exception;

   void addName(String name) throws Exception;

   boolean isReserved(String name);

   int nextValue(int value) throws Exception;

   void reset();

   void setState(int state);

   boolean isSameExpression(Expression3 first, Expression3 second);

   ResultPair<TargetKey, Target> fetchTargets(int count, CancelFlag cancelFlag) throws Exception;

   QueryPlan createPlan() throws Exception;
}
