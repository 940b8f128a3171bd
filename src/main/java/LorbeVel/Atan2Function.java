package LorbeVel;

public class Atan2Function extends AbstractFunction {

	public Atan2Function() {
		super("ATN2", 8, 2, 2);
	}

	@Override
	public Object evaluate(AbstractContext context, Object args[]) throws Exception {
		checkArgs(args);
		if (isNullValue(args[0]) || isNullValue(args[1]))
			return null;
		double y = FormatUtil.toDouble(args[0], 0.0D);
		double x = FormatUtil.toDouble(args[1], 0.0D);
		return finiteOrNull(Math.atan2(y, x));
	}
}
