package LorbeVel;

/**
 * A BaseNode pair marked with kind 4.
 */
public class ObjectPair2 extends BaseNode {
	public ObjectPair2(Object first, Object second) {
		super(first, second);
		setKind(4);
	}
}
