package LorbeVel;

public class LeastFunction extends AbstractFunction {

    public LeastFunction() {
        super("LEAST",
              -99,
              1,
              -1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] arguments) throws Exception {
        checkArgs(arguments);
        // If we only have one argument, simply return it
        if (arguments.length == 1) {
            return arguments[0];
        }
        Object currentLeastValue = arguments[0];
        // A null first argument gives null before any comparison. A single argument is returned
        // even when it is null.
        if (currentLeastValue == null) {
            return null;
        }

        ValueComparer comparer = context.getMetadata();
        Object compare;
        for (int i = 1; i < arguments.length; i++) {
            Object next = arguments[i];
            // Any NULL argument makes the result NULL
            if (isNullValue(next)) {
                return null;
            }

            // A null comparison result keeps the current value, and ties keep the earlier one. For
            // example, LEAST(3, 1, 2) gives 1.
            compare = comparer.compare(next, currentLeastValue, ComparisonOperator.SMALLER);
            if (compare != null && ((Boolean)compare).booleanValue()) {
                currentLeastValue = next;
            }
        }
        return currentLeastValue;
    }
}
