package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the streaming readers that turn XML into items. Row and column paths are normalized to
 * the form the reader tracks ("/a/b", local names: a namespace prefix, "*:" included, is dropped),
 * where a step "*" stands for any element. Parser events cannot throw, so they store the first
 * failure in error; the next input (resetState) or the end of the input (finish) reports it, the
 * way JsonPathHelper.throwIfError does for JSON.
 */
public abstract class XmlParserBase {

	/** The wildcard a row or column path may hold. */
	public static String namespaceWildcard = "*";

	/** The encoding of the data being parsed. */
	protected String charset = "utf-8";

	/** The first failure met in a parser event, until reported. */
	public Exception error;

	private boolean parsing = false;

	/** For example "ns:a\b/" becomes "/a/b". */
	public String normalizePath(String path) {
		if (path == null || path.length() == 0)
			return "";
		String[] steps = StringUtils.replace(path, "\\", "/").split("/");
		StringBuilder sb = new StringBuilder();
		for (String step : steps) {
			if (step.length() == 0)
				continue;
			int colon = step.indexOf(':');
			sb.append('/').append(colon >= 0 ? step.substring(colon + 1) : step);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/** A copy of the map with each key normalized as a path; the values stay. */
	public Hashtable normalizePaths(Hashtable map) {
		Hashtable copy = new Hashtable();
		if (map == null)
			return copy;
		for (Enumeration e = map.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			copy.put(normalizePath(String.valueOf(key)), map.get(key));
		}
		return copy;
	}

	/** Reports (and clears) the failure a parser event stored, so the reader can go on afresh. */
	protected void resetState() throws ConnectorException {
		Exception e = error;
		error = null;
		if (e == null)
			return;
		if (e instanceof ConnectorException)
			throw (ConnectorException) e;
		throw ExceptionWrapper.wrap(e);
	}

	/** Marks that input has been given, so finish has a document to end. */
	protected void beginParsing() {
		parsing = true;
	}

	/** Ends the input: reports a failure met in its last part. */
	public void finish() throws ConnectorException {
		if (!parsing)
			return;
		parsing = false;
		resetState();
	}
}
