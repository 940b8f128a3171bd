package LorbeVel;

/**
 * The catch section of a script (rsb:catch, api:catch, arc:catch): when the script fails with an
 * error whose code is one of its codes ("*", the default, for any), its children run with the
 * error in the "_error" item ("code" and "message"), and the error counts as handled.
 */
class CatchElement implements ThrowingConsumer {

	static final ElementKey CATCH_TYPE = new ElementKey("catch", "rsb:catch", "api:catch", "arc:catch");

	private final Element element;
	private String codes = "*";
	private ODataException error = null;
	private boolean handled = false;

	public CatchElement(Element element) throws ElementException {
		this.element = element;
		String name = CATCH_TYPE.nameFor(element);
		for (XmlAttribute attr : element.attributes) {
			if (attr.getName().equals("code"))
				codes = attr.getValue();
			else
				throw new ElementException(name, "Unknown attribute \"" + attr.getName() + "\".", element);
		}
	}

	/** The error the next accept is for. */
	public void setError(ODataException error) {
		this.error = error;
		this.handled = false;
	}

	public boolean isHandled() {
		return handled;
	}

	private boolean catches(String code) {
		for (String c : codes.split(",")) {
			c = c.trim();
			if (c.equals("*") || c.equalsIgnoreCase(code))
				return true;
		}
		return false;
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		if (error == null || !catches(error.getErrorCode()))
			return;
		handled = true;
		context.setLocation(element.location);
		context.enter(this);
		try {
			AttributeItem item = context.getItem("_error");
			item.putAttribute("code", error.getErrorCode());
			item.putAttribute("message", error.getMessage());
			for (Element child : element.getChildren()) {
				if (child.node instanceof ThrowingConsumer)
					((ThrowingConsumer) child.node).accept(context);
			}
		} finally {
			context.exit(this);
		}
	}
}
