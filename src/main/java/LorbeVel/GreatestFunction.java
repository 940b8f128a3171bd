package LorbeVel;

/**
 * This function returns the greatest value from a list of expressions.
 *
 */
public class GreatestFunction extends FunctionBase {

	public GreatestFunction() {
		super("GREATEST", -99, 1, -1);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {
		// A single argument is returned as is, even when it is null.
		checkArgs(args);

		if (args.length == 1) {
			return args[0];
		}

		Object greatest = args[0];

		if (greatest == null) {
			return null;
		}

		ValueComparer comparer = context.getMetadata();

		for (int i = 1; i < args.length; i++) {
			Object next = args[i];

			// Any null argument makes the result null.
			if (isNullValue(next)) {
				return null;
			}

			Object result = comparer.compare(next, greatest, ComparisonOperator.BIGGER);

			// Only a strictly bigger value replaces the current one, so ties keep the earlier
			// argument. A null comparison result changes nothing.
			if (result != null && (Boolean) result) {
				greatest = next;
			}
		}

		return greatest;
	}
}
