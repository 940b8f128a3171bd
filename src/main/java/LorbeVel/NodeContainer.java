package LorbeVel;

import java.util.Vector;

/**
 * The ordered child nodes of an EDI value node: the components of a composite element, or the
 * sub-components of a component.
 */
class NodeContainer {
	private final Vector<SchemaNode> children = new Vector<SchemaNode>();

	public NodeContainer() {
	}

	public int size() {
		return children.size();
	}

	public SchemaNode child(int index) {
		return children.get(index);
	}

	public SchemaNode getComponent(int index) {
		return child(index);
	}

	protected void appendChild(SchemaNode node) {
		children.add(node);
	}

	protected void setChild(SchemaNode node, int index) {
		children.set(index, node);
	}

	protected void clearChildren() {
		children.clear();
	}
}
