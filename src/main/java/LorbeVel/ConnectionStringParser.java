package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a connection string ("Name=Value;Name2='a;b'") into its parts in order. Values may be
 * quoted with ' or " (a doubled quote inside stands for one); names and unquoted values are
 * trimmed; parts without a name are skipped.
 */
class ConnectionStringParser
{
	private final String text;
	private int position = 0;

	ConnectionStringParser(String connectionString)
	{
		this.text = (connectionString == null) ? "" : connectionString;
	}

	static List<ConnectionProperty> parse(String connectionString)
	{
		List<ConnectionProperty> parts = new ArrayList<>();
		ConnectionStringParser parser = new ConnectionStringParser(connectionString);
		ConnectionProperty part;
		while ((part = parser.next()) != null)
			parts.add(part);
		return parts;
	}

	/**
	 * The next part, or null at the end.
	 */
	ConnectionProperty next()
	{
		while (position < text.length())
		{
			int eq = text.indexOf('=', position);
			int semi = text.indexOf(';', position);
			if (eq < 0 || (semi >= 0 && semi < eq))
			{
				// a part without '=': skipped
				position = (semi < 0) ? text.length() : semi + 1;
				continue;
			}
			String name = text.substring(position, eq).trim();
			position = eq + 1;
			String value = readValue();
			if (!name.isEmpty())
				return new ConnectionProperty(name, value);
		}
		return null;
	}

	private String readValue()
	{
		while (position < text.length() && Character.isWhitespace(text.charAt(position)))
			position++;
		if (position < text.length() && (text.charAt(position) == '\'' || text.charAt(position) == '"'))
		{
			char quote = text.charAt(position++);
			StringBuilder value = new StringBuilder();
			while (position < text.length())
			{
				char c = text.charAt(position++);
				if (c == quote)
				{
					if (position < text.length() && text.charAt(position) == quote)
					{
						value.append(quote);
						position++;
						continue;
					}
					break;
				}
				value.append(c);
			}
			int semi = text.indexOf(';', position);
			position = (semi < 0) ? text.length() : semi + 1;
			return value.toString();
		}
		int semi = text.indexOf(';', position);
		int end = (semi < 0) ? text.length() : semi;
		String value = text.substring(position, end).trim();
		position = (semi < 0) ? text.length() : semi + 1;
		return value;
	}
}
