package LorbeVel;

/**
 * A position in a transaction set schema while segments are matched: one entry (a segment
 * definition, a loop or a group of alternatives) among the children of a container (the
 * transaction set or a loop), how often that entry has occurred, and the cursor of the container.
 */
class PathCursor {
	private final PathCursor parent;
	private final ElementTableImpl container;
	private int index;
	private int repeatCount;

	public PathCursor(PathCursor parent, ElementTableImpl container, int index) {
		this.parent = parent;
		this.container = container;
		this.index = index;
	}

	private ElementTableImpl entry() {
		return container.getChild(index);
	}

	private int entryType() {
		ElementTableImpl e = entry();
		return e == null ? 0 : e.getType();
	}

	public PathCursor getParent() {
		return parent;
	}

	/** A cursor at the first entry inside the current loop or group. */
	public PathCursor child() {
		return new PathCursor(this, entry(), 0);
	}

	/** The current entry's definition when it is a segment. */
	public DataSection getTarget() {
		ElementTableImpl e = entry();
		return e instanceof DataSection ? (DataSection) e : null;
	}

	public String getName() {
		ElementTableImpl e = entry();
		return e == null ? "" : e.getName();
	}

	public String getLabel() {
		return getName();
	}

	public String getSecondaryLabel() {
		ElementTableImpl e = entry();
		return e == null ? "" : e.getDisplayText();
	}

	/** The loop names from the transaction set down to the current entry, joined by '/'. */
	public String getPath() {
		String name = getName();
		if (parent == null)
			return name;
		String up = parent.getPath();
		return up.length() == 0 ? name : up + "/" + name;
	}

	/** The current entry is a loop, entered at its first segment. */
	public boolean isLoop() {
		return entryType() == 2;
	}

	/** The current entry is a group of alternatives, entered at whichever of them comes. */
	public boolean isChoice() {
		return entryType() == 3;
	}

	/** This level is inside a loop (the transaction set itself, the top level, is none). */
	public boolean isInLoop() {
		return parent != null && container.getType() == 2;
	}

	/** This level is inside a group of alternatives. */
	public boolean isInChoice() {
		return parent != null && container.getType() == 3;
	}

	/** How often the current entry may occur; 0 or less is no limit. */
	public int getMaxOccurs() {
		ElementTableImpl e = entry();
		return e == null ? 0 : e.getMaxOccurs();
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void incrementRepeat() {
		repeatCount++;
	}

	/** Whether the segment is the current entry, or starts the current loop. */
	public boolean matches(Segment segment) {
		ElementTableImpl e = entry();
		if (e == null)
			return false;
		if (e.getType() == 1)
			return Strings.tagEquals(e.getDisplayText(), segment.getTag());
		if (e.getType() == 2)
			return e.getChildCount() > 0 && child().matches(segment);
		return false;
	}

	/** Moves to the next entry; false (staying put) when there is none. */
	public boolean advanceToNext() {
		if (index + 1 >= container.getChildCount())
			return false;
		index++;
		repeatCount = 0;
		return true;
	}

	public void advance() {
		advanceToNext();
	}

	/** Reports the current entry when it is required but was passed over without occurring. */
	public void applyRule(ValidationReporter events, int occurrence, Segment segment) {
		ElementTableImpl e = entry();
		if (events == null || e == null || repeatCount > 0 || e.getMinOccurs() <= 0)
			return;
		boolean loop = e.getType() != 1;
		events.report(3, (loop ? "Loop " : "Segment ") + e.getName() + " is required, but it's missing.", occurrence,
				segment.getTag(), "000", "3", "", 0, segment.startOf(0), segment.endOf(0));
	}

	/** Reports the current entry when it occurs more often than its schema allows. */
	public void apply(ValidationReporter events, int occurrence, String tag, int start, int end) {
		ElementTableImpl e = entry();
		if (events == null || e == null || e.getMaxOccurs() <= 0 || repeatCount <= e.getMaxOccurs())
			return;
		boolean loop = e.getType() != 1;
		events.report(loop ? 4 : 5, (loop ? "Loop " : "Segment ") + e.getName() + " exceeds the maximum use of "
				+ e.getMaxOccurs() + ".", occurrence, tag, "000", loop ? "4" : "5", "", 0, start, end);
	}
}
