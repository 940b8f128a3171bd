package LorbeVel;

/**
 * A BaseNode pair marked with kind 4.
 */
public class ObjectPair2 extends BaseNode {
	public ObjectPair2(Object obj, Object obj0) {
		super(obj, obj0);
		setKind(4);
	}
}
