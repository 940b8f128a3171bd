package LorbeVel;

/**
 * A function found by a {@link FunctionResolver}, bound to the connection settings it is evaluated
 * with.
 */
class BoundFunction {
  private final SqlFunction function;
  private final boolean builtIn;
  private final SchemaAccess settings;

  BoundFunction(SqlFunction function, boolean builtIn, SchemaAccess settings) {
    this.function = function;
    this.builtIn = builtIn;
    this.settings = settings;
  }

  String getName() {
    return this.function.getName();
  }

  /** Whether this is one of the built-in functions of {@link FunctionRegistry}. */
  boolean isBuiltIn() {
    return this.builtIn;
  }

  /** The same function, evaluated with the given connection settings. */
  BoundFunction bind(SchemaAccess settings) {
    return new BoundFunction(this.function, this.builtIn, settings);
  }

  /**
   * The function's value for one row's arguments. A null context evaluates it in the bound
   * connection's context: its settings, the default converter, and case heeded when the
   * QueryEngineMode setting is CaseSensitive.
   */
  Object invoke(AbstractContext context, Object[] args) throws Exception {
    if (context == null) {
      boolean caseSensitive = this.settings != null
          && StringUtils.textEquals("CaseSensitive", this.settings.getProperty("QueryEngineMode"));
      context = new FunctionContext(this.settings, null, caseSensitive);
    }
    return this.function.evaluate(context, args);
  }
}
