package LorbeVel;

public class CompiledQueryRunner extends ContextWrapper {
   public CompiledQueryRunner(SchemaAccess access) {
      super(access);
   }

   /**
    * A metadata query (over the sys_ tables) is evaluated as any source takes it, not with the
    * rewriter of the connection's API, which knows only the API's tables: that one found no
    * sys_tables, called the query partial, and each decomposed part came back here again.
    */
   @Override
   public Cursor evaluate(ResultHandle query) throws Exception {
      BaseQueryEvaluator evaluator = new BaseQueryEvaluator() { };
      evaluator.setHandler(getSchemaAccess());
      return evaluator.evaluate(query);
   }

   /**
    * The inner cursor is handed to the manager, which then runs the same query.
    */
   public Cursor executeManaged(ResultHandle query) throws Exception {
      Cursor inner = this.execute(query);
      QueryCursorManager manager = new QueryCursorManager(inner);
      return manager.run(query);
   }
}
