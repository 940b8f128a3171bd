package LorbeVel;

/**
 * A node of the EDI document tree. The plain node is the document root: it has no segment, an empty
 * name and value and depth 0; the group, transaction and item nodes override these.
 */
class BufferList implements EdiNode {
	BufferList() {
	}

	/** The tag of the node kind, as "FG" or "TX". */
	public String getName() {
		return "";
	}

	public String getKind() {
		return getName();
	}

	/** The value shown for the node: the tag of its segment. */
	public String getValue() {
		return "";
	}

	public String getLabel() {
		return getValue();
	}

	public int getDepth() {
		return 0;
	}

	/** The segment the node belongs to, or null for the root. */
	public Segment getOwner() {
		return null;
	}

	public Segment getParent() {
		return getOwner();
	}

	public Segment getTarget() {
		return getParent();
	}

	public Segment getRoot() {
		return getParent();
	}
}
