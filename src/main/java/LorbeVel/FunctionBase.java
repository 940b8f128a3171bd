package LorbeVel;

/**
 * Base of the built-in functions, in either of two forms. A SQL function names itself, its result
 * type and argument range, and overrides {@link #evaluate(AbstractContext, Object[])}. A text
 * function overrides {@link #evaluate(String[])}. Each form is reached through the other, so a text
 * function can be called in a query, and both can serve as formatters: the values to format come
 * first, then the formatter's options.
 */
public abstract class FunctionBase extends AbstractFunction implements Formatter {

  protected FunctionBase(String name, int resultType, int minArgs, int maxArgs) {
    super(name, resultType, minArgs, maxArgs);
  }

  /**
   * A text function: named by its class, its result is text (12) and it checks its own arguments.
   */
  protected FunctionBase() {
    super(null, 12, 0, -1);
  }

  @Override
  public String getName() {
    String name = super.getName();
    return name != null ? name : StringUtils.nameOf(this);
  }

  /**
   * Runs a text function on one row: each argument is passed as text, a null argument as null.
   */
  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    String[] texts = new String[args == null ? 0 : args.length];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = isNullValue(args[i]) ? null : sharedContext.asString(args[i], null);
    }
    return evaluate(texts);
  }

  /**
   * Runs a SQL function on text arguments, outside any query (no context); the result is given as
   * text.
   */
  public String evaluate(String[] args) throws Exception {
    Object result = evaluate((AbstractContext) null, (Object[]) args);
    return isNullValue(result) ? null : sharedContext.asString(result, null);
  }

  @Override
  public String format(String[] values, String[] options) throws Exception {
    int count = values == null ? 0 : values.length;
    int optionCount = options == null ? 0 : options.length;
    String[] args = new String[count + optionCount];
    if (count > 0) {
      System.arraycopy(values, 0, args, 0, count);
    }
    if (optionCount > 0) {
      System.arraycopy(options, 0, args, count, optionCount);
    }
    return evaluate(args);
  }
}
