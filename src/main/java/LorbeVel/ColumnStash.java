package LorbeVel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects the content of a column-value element that has child elements, so the column gets that
 * content as XML text. The first element pushed is the value element itself: its tags are not
 * written, and the value is complete when it is finished. Nested elements are written with their
 * text and, when attributes are preferred (setAutoCommit), their attributes.
 */
class ColumnStash {

	private final Deque<String> open = new ArrayDeque<String>();
	private final StringBuilder value = new StringBuilder();
	private boolean preferAttributes = true;
	private boolean started = false;
	private boolean tagOpen = false;
	private String path = null;

	/** Whether the attributes of nested elements are kept in the value. */
	void setAutoCommit(boolean preferAttributes) {
		this.preferAttributes = preferAttributes;
	}

	/** The path of the element the collection started at. */
	void setPath(String path) {
		this.path = path;
	}

	/** Whether nothing is being collected. */
	boolean isEmpty() {
		return !started;
	}

	/** Whether the value element has ended, so the value is ready. */
	boolean isComplete() {
		return started && open.isEmpty();
	}

	void pushElement(String name) {
		if (started) {
			closeStartTag();
			value.append('<').append(name);
			tagOpen = true;
		}
		started = true;
		open.push(name);
	}

	void addAttribute(String qName, String attrValue) {
		if (tagOpen && preferAttributes)
			value.append(' ').append(qName).append("=\"").append(StringUtils.escapeXml(attrValue == null ? "" : attrValue)).append('"');
	}

	/** Text of the innermost open element, read up to its end or its next child. */
	void setText(String text) {
		if (text == null || text.isEmpty() || open.isEmpty())
			return;
		closeStartTag();
		value.append(StringUtils.escapeXml(text));
	}

	/** Ends the innermost open element. */
	void finishElement() {
		if (open.isEmpty())
			return;
		String name = open.pop();
		if (open.isEmpty())
			return;
		if (tagOpen) {
			value.append("/>");
			tagOpen = false;
		} else {
			value.append("</").append(name).append('>');
		}
	}

	String getValue() {
		return value.toString();
	}

	void clear() {
		open.clear();
		value.setLength(0);
		started = false;
		tagOpen = false;
		path = null;
	}

	private void closeStartTag() {
		if (tagOpen) {
			value.append('>');
			tagOpen = false;
		}
	}
}
