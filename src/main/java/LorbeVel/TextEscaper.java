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
}
