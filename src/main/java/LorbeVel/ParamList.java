package LorbeVel;

import java.util.ArrayList;

/**
 * The parameters bound to a statement, in order.
 */
public class ParamList extends ArrayList<Param> {
	private static final long serialVersionUID = 1L;

	public ParamList() {
	}

	public ParamList(int capacity) {
		super(capacity);
	}
}
