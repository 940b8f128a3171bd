package LorbeVel;

import java.util.Vector;

/**
 * What an operation (a table, view or stored procedure of a script) is: its name, title and the
 * columns it returns.
 */
class OperationInfo {
	public String name = null;
	public String title = null;
	/** The column definitions of the result. */
	public Vector columnItems = new Vector();
	public final Vector selectItems = columnItems;

	/** The operation as an XML element with its name and title. */
	public String toXml() {
		StringBuilder sb = new StringBuilder("<operation");
		if (name != null)
			sb.append(" name=\"").append(escape(name)).append('"');
		if (title != null)
			sb.append(" title=\"").append(escape(title)).append('"');
		sb.append("/>");
		return sb.toString();
	}

	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
