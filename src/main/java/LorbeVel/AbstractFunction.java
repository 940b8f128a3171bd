package LorbeVel;

/**
 * Base for SQL functions with a fixed name, result type and argument range. It is pure, scalar and
 * not windowed by default.
 */
public abstract class AbstractFunction implements SqlFunction {
  /**
   * Static, so one converter is shared by every function instance.
   */
  protected static DefaultValueConverter sharedContext = new DefaultValueConverter();
  private final String name;
  private final int resultType;
  private final int minArgs;
  private final int maxArgs;

  public AbstractFunction(String name, int resultType, int minArgs, int maxArgs) {
    this.name = name;
    this.resultType = resultType;

    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  @Override
  public String getName() {
    return this.name;
  }

  /**
   * Null by default.
   */
  public int[] getPermittedIndexes() {
    return null;
  }

  @Override
  public int getResultType(Object[] parameters) {
    return this.resultType;
  }

  @Override
  public int getMaxArgs() {
    return this.maxArgs;
  }

  @Override
  public int getMinArgs() {
    return this.minArgs;
  }

  @Override
  public boolean isPure() {
    return true;
  }

  @Override
  public boolean isAggregate() {
    return false;
  }

  @Override
  public boolean isWindowed() {
    return false;
  }

  @Override
  public abstract Object evaluate(AbstractContext context, Object[] args)
    throws Exception;

  protected void checkArgs(Object[] parameters) throws Exception {
    int argc = (parameters == null) ? 0 : parameters.length;

    // Equal bounds mean an exact count. Only 0 to 5, 7 and 8 have messages, so an exact count of 6
    // or over 8 is never checked.
    if (this.minArgs == this.maxArgs) {
      if ((this.minArgs == 0) && (argc != 0)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("No parameters are accepted."));
      }if ((this.minArgs == 1) && (argc != 1)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set one parameter."));
      }if ((this.minArgs == 2) && (argc != 2)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("Two parameters are required."));
      }if ((this.minArgs == 3) && (argc != 3)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set three parameters."));
      }if ((this.minArgs == 4) && (argc != 4)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set four parameters."));
      }if ((this.minArgs == 5) && (argc != 5)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set five parameters."));
      }if ((this.minArgs == 7) && (argc != 7)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set seven parameters."));
      }if ((this.minArgs == 8) && (argc != 8)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("Eight parameters are required."));
      } 
    } else {
      // A negative bound means that side is unbounded.
      if ((this.minArgs > -1) && (argc < this.minArgs)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)));
      }
      if ((this.maxArgs > -1) && (argc > this.maxArgs)) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must set {0} to {1} parameters.", Integer.valueOf(this.minArgs), Integer.valueOf(this.maxArgs)));
      }
    }
  }

  /**
   * False means a null argument was found and the function should yield null. When checkNulls is
   * off this is always true after the count check.
   */
  protected boolean checkArgsAndNulls(Object[] parameters, boolean checkNulls) throws Exception {
    checkArgs(parameters);
    if (!checkNulls) {
      return true;
    }
    if (parameters != null) {
      for (Object parameter : parameters) {
        if (isNullValue(parameter)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Both a Java null and an SQL NULL value count as null.
   */
  protected boolean isNullValue(Object value) {
    if (value == null) {
      return true;
    }
    return (value instanceof SqlValue) && (((SqlValue)value).getValueType() == ValueType.NULL);
  }

  /**
   * NaN and both infinities map to SQL null.
   */
  protected Object finiteOrNull(double d) {
    return (Double.isNaN(d) || Double.isInfinite(d)) ? null : Double.valueOf(d);
  }

  protected boolean getBooleanOption(SchemaAccess session, ConnectionProperty2 option, boolean defaultValue) {
    Object value = session.getSetting(option);
    if ((value instanceof Boolean)) {
      return ((Boolean)value).booleanValue();
    }
    return defaultValue;
  }

  /**
   * A DateTimeValue argument is cloned so the caller's value is never changed. Other values are
   * converted through the response, with the default as fallback.
   */
  protected DateTimeValue cloneOrConvert(AbstractContext context, Object value, DateTimeValue defaultDateTime) throws Exception {
    if ((value instanceof DateTimeValue)) {
      return ((DateTimeValue)value).clone();
    }
    return context.getResponse().getDateTimeValue(value, defaultDateTime);
  }
}
