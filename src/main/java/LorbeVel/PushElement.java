package LorbeVel;

/**
 * Pushes rows to the output of the call (rsb:push, api:push, arc:push): with "op", each row the
 * operation gives (its input is the item named by "in", else the current item); without, the
 * item named by "item", else the current item.
 */
class PushElement implements ThrowingConsumer {

	static final ElementKey PUSH_TYPE = new ElementKey("push", "rsb:push", "api:push", "arc:push");

	private final Element element;
	private FormatParser opExpr = null;
	private FormatParser inExpr = null;
	private FormatParser itemExpr = null;

	public PushElement(Element element) throws ElementException {
		this.element = element;
		String name = PUSH_TYPE.nameFor(element);
		for (XmlAttribute attr : element.attributes) {
			String key = attr.getName();
			if (key.equalsIgnoreCase("op"))
				opExpr = new FormatParser(attr.getValue(), element);
			else if (key.equalsIgnoreCase("in") || key.equalsIgnoreCase("input"))
				inExpr = new FormatParser(attr.getValue(), element);
			else if (key.equalsIgnoreCase("item"))
				itemExpr = new FormatParser(attr.getValue(), element);
			else
				throw new ElementException(name, "Unknown attribute \"" + key + "\".", element);
		}
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setPosition(element.position);
		context.enter(this);
		try {
			if (opExpr != null) {
				AttributeItem input = inExpr == null ? context.getCurrentItem() : context.getItem(inExpr.evaluate(context));
				context.call(opExpr.evaluate(context), input, null, null, null);
			} else {
				AttributeItem item = itemExpr == null ? context.getCurrentItem() : context.getItem(itemExpr.evaluate(context));
				context.addItem(AttributeItem.deepCopy(item, true));
			}
		} catch (ODataException e) {
			context.onError(this, e);
			throw e;
		} finally {
			context.exit(this);
		}
	}
}
