package LorbeVel;

/**
 * Finds the SQL function a query calls by name. {@link #DEFAULT} knows the built-in functions of
 * {@link FunctionRegistry}; a connection's {@link FunctionTable} adds its own.
 */
abstract class FunctionResolver {
  /** The built-in functions, bound to no connection. */
  static final FunctionResolver DEFAULT = new FunctionResolver() {
    @Override
    SqlFunction getFunction(String name) {
      return FunctionRegistry.getFunctions().get(name);
    }
  };

  /** The function called by this name (case is ignored), or null when there is none. */
  abstract SqlFunction getFunction(String name);

  /**
   * The function a call expression names, not yet bound to a connection. It is built-in when it is
   * the one {@link FunctionRegistry} lists under that name.
   */
  BoundFunction resolve(Expression2 call) throws Exception {
    String name = call.getName();
    SqlFunction function = getFunction(name);
    if (function == null) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("The function {0} is not supported.", name));
    }
    return new BoundFunction(function, FunctionRegistry.getFunctions().get(name) == function, null);
  }
}
