package LorbeVel;

import java.util.Hashtable;

/**
 * Functions named in jsonFunctionNames share one parsed JSON input per call site and target.
 */
class JsonFunctionBase extends FunctionExpression {
   public static final String[] jsonFunctionNames = new String[]{"JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX"};

   public JsonFunctionBase(AliasExpression namespace, String name, CallContext2 context, ConnectionPool pool, ColumnType type) {
      super(namespace, context, name, pool, type);
   }

   @Override
   protected Object evaluate(int argumentIndex, Target target, Clause com, boolean flag) throws Exception {
      // Only the first argument is the JSON text; it is returned as a parser rather than a string.
      if(argumentIndex == 0 && com instanceof Expression3) {
         JsonFunctionBase.QueryState state = this.getContextState((Expression3)com);
         int targetId = target.getId();
         // the JSON input is parsed again only when the target changes
         if(!state.matches(targetId)) {
            String json = (String)super.evaluate(argumentIndex, target, com, flag);
            // Null or empty JSON returns null without touching the cached state, so the previous
            // target's parser stays in place.
            if(TextUtil.isNullOrEmpty(json)) {
               return null;
            }

            state.initialize(targetId, json);
         }

         return state.parser;
      } else {
         return super.evaluate(argumentIndex, target, com, flag);
      }
   }

   private JsonFunctionBase.QueryState getContextState(Expression3 place) throws Exception {
      JsonFunctionBase.QueryState state;
      // State lives in the query context, so it is shared by every evaluation within one query.
      Hashtable stateStore = this.getQueryContext().getStateStore();
      String key = buildStateKey(place);
      if(stateStore.containsKey(key)) {
         state = (JsonFunctionBase.QueryState)stateStore.get(key);
      } else {
         state = new JsonFunctionBase.QueryState();
         stateStore.put(key, state);
      }

      return state;
   }

   /**
    * The key is the serialized left and right of the clause, so clauses with the same operands
    * share one state.
    */
   private static String buildStateKey(Expression3 place) throws Exception {
      Assignment assignment = new Assignment(place.getLeft(), place.getRight());
      RowList rows = new RowList();
      rows.add(assignment);
      String serialized = ApiRequestContext.current().serialize(rows);
      return "JSONCoreFunc:QueryContextStateStoreKey:" + serialized;
   }

   /**
    * Holds one reusable parser and the id of the target its input came from; -1 matches no target
    * until initialize runs.
    */
   class QueryState {
      public JsonSource parser;
      private int stateId = -1;

      public void initialize(int id, String json) {
         if(this.parser == null) {
            this.parser = new JsonSource(null);
         } else {
            // An existing parser is reset and reused instead of being created again for each
            // target.
            this.parser.reset();
         }

         this.parser.setEnabled(true);
         this.parser.config("CacheContent=False");
         this.parser.config("FireEventsOnBrackets=True");
         this.parser.config("StringProcessingOptions=1");
         this.parser.setInput(json);
         this.stateId = id;
      }

      public boolean matches(int id) {
         return this.stateId == id;
      }
   }
}
