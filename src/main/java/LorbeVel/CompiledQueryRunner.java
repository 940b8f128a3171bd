package LorbeVel;

public class CompiledQueryRunner extends ContextWrapper {
   public CompiledQueryRunner(SchemaAccess access) {
      super(access);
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
