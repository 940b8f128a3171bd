package LorbeVel;

/**
 * The finally section of a script (rsb:finally, api:finally, arc:finally): its children run after
 * the script's body, whether the body failed or not.
 */
class FinallyElement implements ThrowingConsumer {

	static final ElementKey FINALLY_TYPE = new ElementKey("finally", "rsb:finally", "api:finally", "arc:finally");

	private final Element element;

	public FinallyElement(Element element) throws ElementException {
		this.element = element;
		if (element.attributes != null && element.attributes.size() != 0) {
			String name = FINALLY_TYPE.nameFor(element);
			throw new ElementException(name, name + " should not have any attributes.", element);
		}
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setLocation(element.location);
		context.enter(this);
		try {
			for (Element child : element.getChildren()) {
				if (child.node instanceof ThrowingConsumer)
					((ThrowingConsumer) child.node).accept(context);
			}
		} finally {
			context.exit(this);
		}
	}
}
