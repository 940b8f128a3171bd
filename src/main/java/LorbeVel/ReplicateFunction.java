package LorbeVel;

/**
 * REPLICATE(s, n) repeats s n times. n may not exceed the context's defaultcolumnsize.
 */
public class ReplicateFunction extends AbstractFunction {

	public ReplicateFunction() {
		super("REPLICATE", 12, 2, 2);
	}
	
	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {

		if (!checkArgsAndNulls(args, true)) {
			return null;
		}
		int replicateIndex = FormatUtil.asInt(args[1], 0);
		// The connection's DefaultColumnSize setting (a number or its text) limits the count; without
		// a connection or the setting there is no limit.
		int defaultColumnSize = FormatUtil.asInt(context.lookup("defaultcolumnsize"), Integer.MAX_VALUE);
		if ( replicateIndex > defaultColumnSize ) {
			throw ErrorMessages4.createError("Function", 
					ErrorMessages4.format("The count ({0}) is greater than the max column size ({1}).", new Object [] {replicateIndex+"", defaultColumnSize+""}), new Object[0]);
		}
		// A negative count returns null instead of raising an error. A count of 0 returns an empty
		// string.
		if (replicateIndex < 0)
			return null;
		
		if (replicateIndex==0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		String s = FormatUtil.asString(args[0], null);
		
		// The result can be up to n times the length of s, because the limit applies to the count
		// and not to the output length.
		while (replicateIndex-- > 0) {
			sb.append(s);
		}
		
		return sb.toString();
	}
	
}
