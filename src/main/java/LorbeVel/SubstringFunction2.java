package LorbeVel;

public class SubstringFunction2 extends AbstractFunction
{
	public SubstringFunction2()
	{
		super("SUBSTRING", 12, 2, 3);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception
	{
		// Returns SQL NULL when the argument check reports a null or missing argument.
		if (!checkArgsAndNulls(args, true))
			return null;

		String sourceString = FormatUtil.asString(args[0], null);
		int iLen = -1;
		// SQL positions start at 1, so a start of 3 on "abcdef" becomes index 2; a start of 0 or
		// less is clamped to index 0.
		int iStart = FormatUtil.asInt(args[1], 0) - 1;	// First character is '1' in SQL
		if (iStart<0)
			iStart = 0;

		if (iStart>=sourceString.length())
			return "";

		// With no length argument the rest of the string is taken.
		int l = sourceString.length() - iStart;
		if (args.length>2)
			l = FormatUtil.asInt(args[2], 0);

		if (l<0)
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("You must specify a positive number for the length."));

		// The end is capped at the string length, so start 5 and length 10 on "abcdef" give "ef".
		iLen = Math.min(sourceString.length(), iStart+l);
		return sourceString.substring(iStart, iLen);
	}
}
