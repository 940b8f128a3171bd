package LorbeVel;

import java.util.Vector;

/**
 * An element of a parsed script: its tag, attributes, text and child elements, the script file it
 * was read from and its line there, and the directive object (node) that runs it.
 */
public class Element {

	/** The script file elements are read from. */
	public static class Source {
		/** The path of the script file. */
		public String path;
		/** The base uri relative resources of the script are resolved against. */
		public String baseUri;
		/** The line of the file the script text starts at; element lines are given relative to it. */
		public int baseLine;
		/** The request of the resource the script includes, set when it is included. */
		public Object includedUri = null;

		public Source(String path, String baseUri, int baseLine) {
			this.path = path;
			this.baseUri = baseUri;
			this.baseLine = baseLine;
		}
	}

	public final String tagName;
	public final String name;
	public final String key;
	public Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();
	/** The directive run for this element, made from it once it is read. */
	public Object node = null;

	public final Source context;
	public final Source source;
	public final Source script;
	public final Source location;

	public final int lineNumber;
	public final int line;
	public final int position;

	/** The text of the element. */
	String text = null;

	private Element parent = null;
	private Vector<Element> children = new Vector<Element>();

	public Element(String tagName, Source source, int lineNumber) {
		this.tagName = tagName;
		this.name = tagName;
		this.key = tagName;
		this.context = source;
		this.source = source;
		this.script = source;
		this.location = source;
		this.lineNumber = lineNumber;
		this.line = lineNumber;
		this.position = lineNumber;
	}

	public String getTagName() {
		return tagName;
	}

	public String getType() {
		return tagName;
	}

	public String getName() {
		return tagName;
	}

	public String getValue() {
		return text;
	}

	public Source getContext() {
		return context;
	}

	public Element getParent() {
		return parent;
	}

	public void setParent(Element parent) {
		this.parent = parent;
	}

	public Vector<Element> getChildren() {
		return children;
	}

	public void addChild(Element child) {
		children.addElement(child);
		child.setParent(this);
	}

	public void removeChild(Element child) {
		children.removeElement(child);
	}
}
