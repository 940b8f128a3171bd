package LorbeVel;

/**
 * A script variable: a named item of a call context, or its current item when it has no name.
 */
class Variable {
	private final CallContext2 context;
	private final String name;

	Variable(CallContext2 context, String name) {
		this.context = context;
		this.name = name;
	}

	/** The first value of the attribute in the item, or null. */
	public String getAttribute(String attribute) {
		AttributeItem item = context.findItem(name);
		return item == null ? null : item.getFirstValue(attribute, false);
	}

	/** Makes value the item of this variable. */
	public void setValue(AttributeItem value) {
		if (name == null) {
			context.setResult(value);
			return;
		}
		context.removeElement(name);
		context.getItem(name).assignFrom(value, true);
	}
}
