package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an XML document from values set by path, as "/item/name", "/items/Row[2]/id" or
 * "/item@id" (an attribute). "[n]" selects element n (from 1) of the elements of that name, and
 * "[0]" or an index past the end adds a new element; a step without an index goes on in the last
 * element of that name. The XML counterpart of JsonBuilder.
 */
class XmlBuilder {

	/** One element: its attributes, text and child elements. */
	private static final class Node {
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<>();
		final List<Node> children = new ArrayList<>();
		String text;

		Node(String name) {
			this.name = name;
		}

		Node last(String name) {
			for (int i = children.size() - 1; i >= 0; i--) {
				if (children.get(i).name.equals(name)) {
					return children.get(i);
				}
			}
			return null;
		}

		Node add(String name) {
			Node n = new Node(name);
			children.add(n);
			return n;
		}

		/** The element of the name at index (from 1); 0 or past the end adds one. */
		Node at(String name, int index) {
			int seen = 0;
			for (Node c : children) {
				if (c.name.equals(name) && ++seen == index) {
					return c;
				}
			}
			return add(name);
		}
	}

	private Node root = new Node("");
	private boolean declaration;
	private boolean includeRoot = true;

	XmlBuilder() {
	}

	void reset() {
		root = new Node("");
	}

	/** Whether the output starts with an XML declaration. */
	void setDeclaration(boolean declaration) {
		this.declaration = declaration;
	}

	/** Whether the output keeps the root element when there is a single one; false writes its content. */
	void setIncludeRoot(boolean includeRoot) {
		this.includeRoot = includeRoot;
	}

	/** Sets the value at the path: the text of the element or the value of the attribute it names. */
	void add(String path, String value) {
		String p = path == null ? "" : path.trim();
		if (p.startsWith("/")) {
			p = p.substring(1);
		}
		String[] steps = StringUtils.split(p, false, "/", true);
		Node node = root;
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i];
			boolean last = i == steps.length - 1;
			String attribute = null;
			int at = step.indexOf('@');
			if (at >= 0) {
				attribute = step.substring(at + 1);
				step = step.substring(0, at);
			}
			int index = -1;
			int open = step.lastIndexOf('[');
			if (open >= 0 && step.endsWith("]")) {
				index = StringUtils.toInt(step.substring(open + 1, step.length() - 1), 0);
				step = step.substring(0, open);
			}
			if (step.length() > 0) {
				Node next;
				if (index >= 0) {
					next = node.at(step, index);
				} else {
					next = node.last(step);
					if (next == null || (last && attribute == null && (next.text != null || !next.children.isEmpty()))) {
						next = node.add(step);
					}
				}
				node = next;
			}
			if (attribute != null && attribute.length() > 0) {
				node.attributes.put(attribute, value == null ? "" : value);
				return;
			}
		}
		if (node != root) {
			node.text = value;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (declaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		}
		if (!includeRoot && root.children.size() == 1) {
			writeContent(sb, root.children.get(0));
		} else {
			for (Node c : root.children) {
				write(sb, c);
			}
		}
		return sb.toString();
	}

	private void write(StringBuilder sb, Node node) {
		sb.append('<').append(node.name);
		for (Map.Entry<String, String> e : node.attributes.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(StringUtils.escapeXml(e.getValue())).append('"');
		}
		if (node.text == null && node.children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		writeContent(sb, node);
		sb.append("</").append(node.name).append('>');
	}

	private void writeContent(StringBuilder sb, Node node) {
		if (node.text != null) {
			sb.append(StringUtils.escapeXml(node.text));
		}
		for (Node c : node.children) {
			write(sb, c);
		}
	}
}
