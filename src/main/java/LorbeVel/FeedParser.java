package LorbeVel;

import java.util.Stack;

/**
 * Reads an RSS (or Atom) feed given as text in pieces, which may be split anywhere. The text of
 * each element of the channel goes to the feed header of the context, that of each element of an
 * item (or entry) to a new item, which is pushed to the context when the item ends. Elements
 * without a prefix are named with "rss:", e.g. "rss:title". An error written into the feed
 * (rsb:ecode and rsb:emessage) is kept as the error code and message.
 */
class FeedParser {

	private final CallContext2 context;
	private final StringBuilder pending = new StringBuilder();
	private final Stack<String> open = new Stack<String>();
	private StringBuilder text = new StringBuilder();
	private AttributeItem item = null;
	private String errorCode = null;
	private String errorMessage = null;

	FeedParser(CallContext2 context) {
		this.context = context;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** Reads the next piece of the feed; the items it completes are pushed to the context. */
	public void parseText(String piece) throws ODataException {
		pending.append(piece);
		int pos = 0;
		while (pos < pending.length()) {
			int lt = pending.indexOf("<", pos);
			if (lt < 0) {
				text.append(pending, pos, pending.length());
				pos = pending.length();
				break;
			}
			text.append(pending, pos, lt);
			String head = pending.substring(lt, Math.min(pending.length(), lt + 9));
			if (head.length() < 9 && ("<![CDATA[".startsWith(head) || "<!--".startsWith(head))) {
				// the piece ends inside the start of a section; the next piece completes it
				pos = lt;
				break;
			}
			String end;
			if (startsAt("<![CDATA[", lt))
				end = "]]>";
			else if (startsAt("<!--", lt))
				end = "-->";
			else if (startsAt("<?", lt))
				end = "?>";
			else
				end = ">";
			int close = pending.indexOf(end, lt + 1);
			if (close < 0) {
				pos = lt;
				break;
			}
			String markup = pending.substring(lt, close + end.length());
			pos = close + end.length();
			if (markup.startsWith("<![CDATA["))
				text.append(markup, 9, markup.length() - 3);
			else if (!markup.startsWith("<!") && !markup.startsWith("<?"))
				tag(markup);
		}
		pending.delete(0, pos);
	}

	private boolean startsAt(String prefix, int at) {
		return pending.length() >= at + prefix.length() && pending.substring(at, at + prefix.length()).equals(prefix);
	}

	private static String nameOf(String markup) {
		int start = markup.startsWith("</") ? 2 : 1;
		int end = start;
		while (end < markup.length() && !Character.isWhitespace(markup.charAt(end)) && markup.charAt(end) != '/' && markup.charAt(end) != '>')
			end++;
		return markup.substring(start, end);
	}

	private static boolean isItem(String name) {
		return name.equals("item") || name.equals("entry") || name.endsWith(":item") || name.endsWith(":entry");
	}

	private void tag(String markup) throws ODataException {
		String name = nameOf(markup);
		if (markup.startsWith("</")) {
			String value = decode(text.toString().trim());
			text = new StringBuilder();
			if (!open.isEmpty())
				open.pop();
			if (isItem(name)) {
				if (item != null)
					context.addItem(item);
				item = null;
			} else {
				value(name, value);
			}
		} else if (markup.endsWith("/>")) {
			text = new StringBuilder();
			value(name, "");
		} else {
			text = new StringBuilder();
			open.push(name);
			if (isItem(name))
				item = new AttributeItem();
		}
	}

	/** The text of an element that ended: an error part, or a value of the item or of the header. */
	private void value(String name, String value) throws ODataException {
		if (name.equals("rsb:ecode")) {
			errorCode = value;
			return;
		}
		if (name.equals("rsb:emessage")) {
			errorMessage = value;
			return;
		}
		if (open.isEmpty() || name.equals("channel") || name.equals("rss") || name.equals("feed"))
			return;
		String attr = name.indexOf(':') < 0 ? "rss:" + name : name;
		if (item != null) {
			item.addAttribute(attr, value);
		} else {
			AttributeItem header = context.getRoot();
			if (header != null)
				header.putAttribute(attr, value);
		}
	}

	private static String decode(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				sb.append(c);
				continue;
			}
			String entity = s.substring(i + 1, semi);
			String r = null;
			if (entity.equals("lt"))
				r = "<";
			else if (entity.equals("gt"))
				r = ">";
			else if (entity.equals("amp"))
				r = "&";
			else if (entity.equals("quot"))
				r = "\"";
			else if (entity.equals("apos"))
				r = "'";
			else if (entity.startsWith("#x") || entity.startsWith("#X")) {
				try {
					r = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} catch (IllegalArgumentException e) {
				}
			} else if (entity.startsWith("#")) {
				try {
					r = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				} catch (IllegalArgumentException e) {
				}
			}
			if (r == null) {
				sb.append(c);
			} else {
				sb.append(r);
				i = semi;
			}
		}
		return sb.toString();
	}
}
