package LorbeVel;

/** Implementation of the SUM function.
  *
  *<br><br>
  */

public class SumFunction extends BuiltinFunction {

public SumFunction(boolean allowWildcard) {
	// SUM with -99 as the argument count passed to BuiltinFunction.
	super("SUM", -99, allowWildcard);
}

@Override
public Object evaluate(AbstractContext context, Object[] arguments) throws Exception
{
	// Returns null when there are no arguments.
	if (arguments == null || arguments.length <= 0) return null;
	
	// Only the first argument is returned, unchanged. The other arguments are ignored.
	return arguments[0];
}

}
