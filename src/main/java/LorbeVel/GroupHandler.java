package LorbeVel;

/**
* Group entry wrapping a segment.
*/
class GroupHandler extends BufferList {
	private Segment owner;

	public GroupHandler(Segment seg) {
		this.owner = seg;
	}

	@Override
	public String getKind() {
		return "FG";
	}

	@Override
	public String getLabel() {
		return owner.getTag();
	}

	@Override
	public int getDepth() {
		// Group entries always sit at depth 4. Their parent and root are both the wrapped segment.
		return 4;
	}

	@Override
	public Segment getParent() {
		return owner;
	}

	@Override
	public Segment getRoot() {
		return owner;
	}
}
