package LorbeVel;

/**
 * An EDI node of type 6 (see NodeFactory): it has no segment and no tag, and sits at depth 6.
 */
class PlainNode extends BufferList {
	PlainNode() {
	}

	@Override
	public int getDepth() {
		return 6;
	}
}
