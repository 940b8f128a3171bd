package LorbeVel;

/**
 * One shared buffer is reused, so a single instance must not be used by two threads at once.
 */
public class TextEscaper
{
	private StringBuilder buffer;

	public TextEscaper()
	{
		buffer = new StringBuilder();
	}

	public String escape(String param)
	{
		return escapeQuoted(param, false);
	}

	public String escapeQuoted(String param, boolean allowsMultiLine)
	{
		try
		{
			if (!StringUtils.isEmpty(param))
			{
				StringUtils.appendEscaped(param, allowsMultiLine, buffer);
			}
			return buffer.toString();
		}
		finally
		{
			// Clears the buffer even if escaping throws, so output never leaks into the next call.
			buffer.setLength(0);
		}
	}

	/**
	 * Decodes the backslash escapes of a JSON string (\", \\, \/, \b, \f, \t, the four-digit unicode escape and, when
	 * multi-line text is allowed, \n and \r); an unknown escape keeps its character.
	 */
	public String unescape(String param, boolean allowsMultiLine)
	{
		if (param == null || param.indexOf('\\') < 0)
		{
			return param;
		}
		try
		{
			for (int i = 0; i < param.length(); i++)
			{
				char c = param.charAt(i);
				if (c != '\\' || i + 1 >= param.length())
				{
					buffer.append(c);
					continue;
				}
				char e = param.charAt(++i);
				switch (e)
				{
				case 'b': buffer.append('\b'); break;
				case 'f': buffer.append('\f'); break;
				case 't': buffer.append('\t'); break;
				case 'n': if (allowsMultiLine) buffer.append('\n'); else buffer.append("\\n"); break;
				case 'r': if (allowsMultiLine) buffer.append('\r'); else buffer.append("\\r"); break;
				case 'u':
					if (i + 4 < param.length() && isHex(param, i + 1))
					{
						buffer.append((char)Integer.parseInt(param.substring(i + 1, i + 5), 16));
						i += 4;
					}
					else
					{
						buffer.append(e);
					}
					break;
				default: buffer.append(e);
				}
			}
			return buffer.toString();
		}
		finally
		{
			buffer.setLength(0);
		}
	}

	private static boolean isHex(String s, int start)
	{
		for (int i = start; i < start + 4; i++)
		{
			if (Character.digit(s.charAt(i), 16) < 0)
			{
				return false;
			}
		}
		return true;
	}
}
