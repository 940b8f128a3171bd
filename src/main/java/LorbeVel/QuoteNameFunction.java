package LorbeVel;

/**
 * QUOTENAME function.
 */
public class QuoteNameFunction extends FunctionBase {

	/**
	 * Creates an instance.
	 */
	public QuoteNameFunction() {
		super("QUOTENAME", 12, 1, 2);
	}

	/**
	 * Evaluates the function.
	 *
	 * @param context The context.
	 * @param args    The args.
	 * @return The quoted name, or null.
	 * @throws Exception Thrown on exception.
	 */
	@Override
	public Object evaluate(final AbstractContext context, final Object[] args)
			throws Exception {
		checkArgs(args);

		// Get characters.
		String characterString;

		// Null, empty or over-128-character names give null instead of a quoted string.
		if (isNullValue(args[0]) ||
				(FormatUtil.asString(args[0], (String) null).length() < 1) ||
				(FormatUtil.asString(args[0], (String) null).length() > 128)) {
			return null;
		}

		characterString= FormatUtil.asString(args[0], (String) null);

        // With no usable second argument the delimiter is ']', which the pairing below turns into
        // "[...]".
        char delimiterBegin = ']';

        if (args.length > 1) {
			// See what should separate name.
			if (!isNullValue(args[1]) &&
					(FormatUtil.asString(args[1], (String) null).length() > 0)) {
                // Only the first character of the delimiter argument counts; "ab" acts as "a".
                delimiterBegin = FormatUtil.asString(args[1], (String) null).charAt(0);
			}
		}

        // Check for matching for "paired" delimiters.
        char delimiterEnd = delimiterBegin;

        if (delimiterBegin == '[') {
            delimiterEnd = ']';
        }

        if (delimiterEnd == ']') {
            delimiterBegin = '[';
        }

        if (delimiterBegin == '<') {
            delimiterEnd = '>';
        }

        if (delimiterEnd == '>') {
            delimiterBegin = '<';
        }

        if (delimiterBegin == '(') {
            delimiterEnd = ')';
        }

        if (delimiterEnd == ')') {
            delimiterBegin = '(';
        }

        if (delimiterBegin == '{') {
            delimiterEnd = '}';
        }

        if (delimiterEnd == '}') {
            delimiterBegin = '{';
        }

        // Only these delimiters are supported.
        if (delimiterEnd != ']' && delimiterEnd != '>' && delimiterEnd != ')'
                && delimiterEnd != '}' && delimiterEnd != '\'' && delimiterEnd != '"'
                && delimiterEnd != '`') {
            return null;
        }

        StringBuffer formattedName = new StringBuffer();

        // Build the new character string.
        formattedName.append(delimiterBegin);

        for (int chari = 0; chari < characterString.length(); chari++) {
            char ch = characterString.charAt(chari);

            // The closing delimiter is doubled inside the name. Example: "a]b" becomes "[a]]b]".
            if (ch == delimiterEnd) {
                formattedName.append(ch).append(ch);
            } else {
                formattedName.append(ch);
            }
        }

        formattedName.append(delimiterEnd);

        return formattedName.toString();
	}
}
