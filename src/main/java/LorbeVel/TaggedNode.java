package LorbeVel;

/**
 * An EDI node of type 2 (see NodeFactory): it has a tag but no segment, shows the tag as its value
 * and sits at depth 2.
 */
class TaggedNode extends BufferList {
	private final String tag;

	TaggedNode(String tag) {
		this.tag = tag;
	}

	@Override
	public String getValue() {
		return tag;
	}

	@Override
	public int getDepth() {
		return 2;
	}
}
