package LorbeVel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatIndexFunction extends AbstractFunction {


	public PatIndexFunction() {
		// Implements SQL PATINDEX: a LIKE-style pattern is turned into a regex and the 1-based
		// position of the first match is returned.
		super("PATINDEX", 4, 1, 2);

	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args)
			throws Exception {

		checkArgs(args);
		// A null or empty pattern gives null rather than 0.
		if (isNullValue(args[0]) || FormatUtil.asString(args[0], (String) null).length() <= 0)
			return null;
		String pattern = FormatUtil.asString(args[0], (String) null);
		boolean firstpercent = false, lastpercent = false;
		if (pattern.startsWith("%"))
			firstpercent = true;
		if (pattern.endsWith("%"))
			lastpercent = true;
		// Strip % chars
		if (firstpercent && lastpercent)
			pattern = pattern.substring(1, pattern.length() - 1);
		else if (firstpercent && !lastpercent)
			pattern = pattern.substring(1) + "$";
		else if (!firstpercent && lastpercent)
			pattern = "^" + pattern.substring(0, pattern.length() - 1);
		else
			pattern = "^" + pattern + "$";

		StringBuffer buf = new StringBuffer();
		// Only _ is translated, to "."; other regex metacharacters in the pattern keep their regex
		// meaning.
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '_')
				buf.append(".");
			else
				buf.append(c);
		}
		Pattern p = Pattern.compile(buf.toString());
		String text = FormatUtil.asString(args[1], (String) null);
		if (text == null)
			return null;
		Matcher m = p.matcher(text);

		if (m.find()) {
			// Positions are 1-based, and 0 means no match; a match at the very start returns 1.
			return m.start() + 1;
		} else {
			return 0;
		}

	}

}
