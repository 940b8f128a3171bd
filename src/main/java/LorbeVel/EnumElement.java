package LorbeVel;

import java.util.Vector;

/**
 * Runs its children once for each value (rsb:enum, api:enum, arc:enum): of the attributes of an
 * item whose names match "attr" ("item" names the item, else the current one), of the entries of
 * "list" (split at "separator", by default ","), or of "range" ("from..to"). Each run has a new
 * current item holding "_attr", "_value" and "_index" (from 1). Its first children run before the
 * first value, its last children after the last one; a break ends the values, a continue goes on
 * with the next one.
 */
class EnumElement implements XmlNode, ThrowingConsumer {

	static final ElementKey ENUM_TYPE = new ElementKey("enum", "rsb:enum", "api:enum", "arc:enum");

	private final Element element;
	private final String name;
	private FormatParser itemExpr = null;
	private FormatParser attrExpr = null;
	private FormatParser listExpr = null;
	private FormatParser rangeExpr = null;
	private FormatParser separatorExpr = null;
	private final Vector<ThrowingConsumer> firsts = new Vector<ThrowingConsumer>();
	private final Vector<ThrowingConsumer> lasts = new Vector<ThrowingConsumer>();

	public EnumElement(Element element) throws ElementException {
		this.element = element;
		this.name = ENUM_TYPE.nameFor(element);
		for (XmlAttribute attr : element.attributes) {
			String key = attr.getName();
			FormatParser p = new FormatParser(attr.getValue(), element);
			if (key.equalsIgnoreCase("item"))
				itemExpr = p;
			else if (key.equalsIgnoreCase("attr"))
				attrExpr = p;
			else if (key.equalsIgnoreCase("list"))
				listExpr = p;
			else if (key.equalsIgnoreCase("range"))
				rangeExpr = p;
			else if (key.equalsIgnoreCase("separator"))
				separatorExpr = p;
			else
				throw new ElementException(name, "Unknown attribute \"" + key + "\".", element);
		}
		if (listExpr == null && rangeExpr == null && itemExpr == null && attrExpr == null)
			throw new ElementException(name, "One of item, attr, list or range must be specified for " + name + ".", element);
	}

	/** First and last children are kept apart from the children run for each value. */
	@Override
	public void addChild(Element child) {
		if (child.node instanceof FirstElement) {
			element.removeChild(child);
			firsts.addElement((ThrowingConsumer) child.node);
		} else if (child.node instanceof LastFunctionTag) {
			element.removeChild(child);
			lasts.addElement((ThrowingConsumer) child.node);
		}
	}

	/** The (attribute, value) pairs to run for. */
	private Vector<String[]> values(CallContext2 context) throws ODataException {
		Vector<String[]> pairs = new Vector<String[]>();
		if (listExpr != null) {
			String list = listExpr.evaluate(context);
			String sep = separatorExpr == null ? "," : separatorExpr.evaluate(context);
			if (list != null && list.length() > 0) {
				for (String v : list.split(java.util.regex.Pattern.quote(sep), -1))
					pairs.addElement(new String[] { null, v });
			}
		} else if (rangeExpr != null) {
			String range = rangeExpr.evaluate(context);
			int dots = range == null ? -1 : range.indexOf("..");
			if (dots < 0)
				throw new ElementException(name, "Invalid range \"" + range + "\"; use from..to.", element);
			try {
				int from = Integer.parseInt(range.substring(0, dots).trim());
				int to = Integer.parseInt(range.substring(dots + 2).trim());
				int step = from <= to ? 1 : -1;
				for (int i = from; i != to + step; i += step)
					pairs.addElement(new String[] { null, String.valueOf(i) });
			} catch (NumberFormatException e) {
				throw new ElementException(name, "Invalid range \"" + range + "\"; use from..to.", element);
			}
		} else {
			AttributeItem item = itemExpr == null ? context.getCurrentItem() : context.getItem(itemExpr.evaluate(context));
			String pattern = attrExpr == null ? "*" : attrExpr.evaluate(context);
			Vector names = item.getChildNames(pattern);
			for (int i = 0; i < names.size(); i++) {
				String attr = (String) names.elementAt(i);
				Vector vs = item.getValues(attr, false);
				for (int j = 0; vs != null && j < vs.size(); j++)
					pairs.addElement(new String[] { attr, (String) vs.elementAt(j) });
			}
		}
		return pairs;
	}

	private static void runAll(Vector<ThrowingConsumer> nodes, CallContext2 context) throws ODataException {
		for (ThrowingConsumer node : nodes)
			node.accept(context);
	}

	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setPosition(element.position);
		context.enter(this);
		try {
			Vector<String[]> pairs = values(context);
			AttributeItem current = null;
			for (int i = 0; i < pairs.size(); i++) {
				current = new AttributeItem();
				if (pairs.elementAt(i)[0] != null)
					current.putAttribute("_attr", pairs.elementAt(i)[0]);
				current.putAttribute("_value", pairs.elementAt(i)[1]);
				current.putAttribute("_index", String.valueOf(i + 1));
				context.pushElement(current);
				try {
					if (i == 0)
						runAll(firsts, context);
					for (Element child : element.getChildren()) {
						if (child.node instanceof ThrowingConsumer)
							((ThrowingConsumer) child.node).accept(context);
					}
				} catch (ContinueException e) {
					// the value ends here; the next one runs
				} catch (BreakException e) {
					break;
				} finally {
					context.popElement();
				}
			}
			if (current != null && !lasts.isEmpty()) {
				context.pushElement(current);
				try {
					runAll(lasts, context);
				} finally {
					context.popElement();
				}
			}
		} catch (ODataException e) {
			context.onError(this, e);
			throw e;
		} finally {
			context.exit(this);
		}
	}
}
