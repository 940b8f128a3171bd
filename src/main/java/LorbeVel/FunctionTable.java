package LorbeVel;

import java.util.TreeMap;

/**
 * The functions a connection's queries can call: the built-in ones of {@link FunctionRegistry}
 * (see {@link #initialize()}) and any added with {@link #addFunction(SqlFunction)}. A name not found
 * here is looked up in the parent resolver. Functions found are bound to the connection's settings.
 */
class FunctionTable extends FunctionResolver {
  private final SchemaAccess settings;
  private final FunctionResolver parent;
  private final TreeMap<String, SqlFunction> functions = new TreeMap<String, SqlFunction>(String.CASE_INSENSITIVE_ORDER);

  FunctionTable(SchemaAccess settings, FunctionResolver parent) {
    this.settings = settings;
    this.parent = parent;
  }

  /**
   * Registers every built-in function under each name {@link FunctionRegistry} lists it by (so CEIL
   * and CEILING both find CeilingFunction).
   */
  void initialize() {
    this.functions.putAll(FunctionRegistry.getFunctions());
  }

  /**
   * Registers a function under its own name.
   *
   * @throws Exception when this table already has a function of that name
   */
  void addFunction(SqlFunction function) throws Exception {
    if (this.functions.containsKey(function.getName())) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("The function {0} is already defined.", function.getName()));
    }
    this.functions.put(function.getName(), function);
  }

  /** The functions a query over the given source can call: these, as none belongs to one source. */
  FunctionResolver forCatalog(AbstractDatabaseCatalog catalog) {
    return this;
  }

  @Override
  SqlFunction getFunction(String name) {
    SqlFunction function = this.functions.get(name);
    return function != null || this.parent == null ? function : this.parent.getFunction(name);
  }

  @Override
  BoundFunction resolve(Expression2 call) throws Exception {
    return super.resolve(call).bind(this.settings);
  }
}
