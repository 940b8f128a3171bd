package LorbeVel;

/**
 * A node holding a pair of objects, tagged with a kind and a count that subclasses fix when they
 * are constructed.
 */
public class BaseNode {
	private final Object first;
	private final Object second;
	private int kind;
	private int count;

	protected BaseNode() {
		this(null, null);
	}

	public BaseNode(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	protected void setKind(int kind) {
		this.kind = kind;
	}

	protected void setCount(int count) {
		this.count = count;
	}
}
