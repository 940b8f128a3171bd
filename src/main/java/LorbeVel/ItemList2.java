package LorbeVel;

import java.util.Vector;

class ItemList2{

	/**
	 * This is a legacy synchronized, untyped list.
	 */
	public Vector items = new Vector();
}
