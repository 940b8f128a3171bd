package LorbeVel;

/**
 * DATABASE function taking one argument, the group name.
 */
class DatabaseFunction extends ConfiguredFunctionBase
  {
  public DatabaseFunction(FunctionConfig config)
    {
    super(config,"DATABASE",12,1,1);
    }
  @Override
  public Object evaluate(AbstractContext context,Object item[])
      throws Exception
    {
    Object value = null;
    // Yields null when the argument is missing, null, or names no known group.
    if (item != null && item.length > 0)
      {
      String groupName = (String)item[0];
      if (groupName != null)
        {
        NamedGroup group = source.findGroup(groupName);
        if (group != null)
          {
          value = group.getValue();
          }
        }
      }
    return value;
    }
  }
