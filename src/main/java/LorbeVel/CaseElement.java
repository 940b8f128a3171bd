package LorbeVel;

/**
 * A case of a select (rsb:case, api:case, arc:case): its children run when the selected value
 * equals its value; a value with "*" or "?" is matched as a glob pattern.
 */
class CaseElement implements ThrowingConsumer {

	static final ElementKey CASE_TYPE = new ElementKey("case", "rsb:case", "api:case", "arc:case");

	private final Element element;
	private final String name;
	private FormatParser valueExpr = null;

	public CaseElement(Element element) throws ElementException {
		this.element = element;
		this.name = CASE_TYPE.nameFor(element);
		for (XmlAttribute attr : element.attributes) {
			if (attr.getName().equalsIgnoreCase("value"))
				valueExpr = new FormatParser(attr.getValue(), element);
			else
				throw new ElementException(name, "Unknown attribute " + attr.getName() + ".", element);
		}
		if (valueExpr == null)
			throw new ElementException(name, "The parameter value must be specified for " + name + ".", element);
	}

	/** Whether the selected value is this case's value. */
	public boolean matches(String value, CallContext2 context) throws ODataException {
		String mine = valueExpr.evaluate(context);
		if (mine == null || value == null)
			return false;
		if (mine.indexOf('*') >= 0 || mine.indexOf('?') >= 0)
			return GlobMatcher.matches(value, mine);
		return mine.equals(value);
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setPosition(element.position);
		context.enter(this);
		try {
			for (Element child : element.getChildren()) {
				if (child.node instanceof ThrowingConsumer)
					((ThrowingConsumer) child.node).accept(context);
			}
		} catch (ODataException e) {
			context.onError(this, e);
			throw e;
		} finally {
			context.exit(this);
		}
	}
}
