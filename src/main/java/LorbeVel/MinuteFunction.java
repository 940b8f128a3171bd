package LorbeVel;

import java.sql.Types;

public class MinuteFunction extends AbstractFunction {
	/**
	 * New instance.
	 */
	public MinuteFunction() {
		// Takes exactly one argument.
		super("MINUTE", Types.INTEGER, 1, 1);
	}
	
    /**
     * Evaluates the function for its single argument.
     *
     * @param context Evaluation context.
     * @param args Function arguments, where [0] is the value to convert.
     * @return null for a null value.
     */
    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception  {
    	checkArgs(args);
    	
		// A null argument returns null instead of going through conversion.
		if (isNullValue(args[0])) {
    		return null;
    	}

		return FormatUtil.convert(args[0], new DateTimeValue()).getMinute();
    }
}
