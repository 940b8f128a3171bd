package LorbeVel;

import java.util.Arrays;
import java.util.Vector;

/**
 * Prepares the calls of an operation run through an OperationWrapper: the element the operation
 * reads (the body texts it is bound to, under "body"; the call's parameters are attached to it
 * by the wrapper unless consumed here) and the prefix of its input names. An info request is
 * answered with the operation's name.
 */
class OperationHandler {
	/** Whether process takes the parameters into the element itself. */
	boolean consumesParameters = false;

	private final String prefix;
	private final String name;
	private String[] bodies = null;

	OperationHandler(String prefix, String name) {
		this.prefix = prefix;
		this.name = name;
	}

	void setBodies(String[] bodies) {
		this.bodies = bodies;
	}

	/** The prefix of the operation's input names; null for none. */
	String getPrefix() {
		return prefix;
	}

	/** The element the operation reads for a call with the given parameters. */
	AttributeItem process(AttributeItem parameters, CallContext2 context) {
		AttributeItem element = new AttributeItem();
		if (bodies != null)
			element.putValues("body", new Vector(Arrays.asList(bodies)));
		return element;
	}

	/** Answers an info request: one item naming the operation. */
	void describe(CallContext2 context) throws ODataException {
		AttributeItem info = new AttributeItem();
		info.putAttribute("info:name", name);
		context.addItem(info);
	}
}
