package LorbeVel;

import java.util.Vector;

/**
 * Calls an operation (rsb:call, api:call, arc:call) and runs its children once for each row the
 * operation gives, with the row as the current item (and as the item named by "out"). The input
 * of the operation is the item named by "in", else the current item. Its first children run
 * before the first row, its last children after the last one; a break ends the rows, a continue
 * goes on with the next one.
 */
class CallElement implements XmlNode, ThrowingConsumer {

	static final ElementKey CALL_TYPE = new ElementKey("call", "rsb:call", "api:call", "arc:call");

	private final Element element;
	private final String name;
	private FormatParser opExpr = null;
	private FormatParser inExpr = null;
	private FormatParser outExpr = null;
	private final Vector<ThrowingConsumer> firsts = new Vector<ThrowingConsumer>();
	private final Vector<ThrowingConsumer> lasts = new Vector<ThrowingConsumer>();

	public CallElement(Element element) throws ElementException {
		this.element = element;
		this.name = CALL_TYPE.nameFor(element);
		for (XmlAttribute attr : element.attributes) {
			String key = attr.getName();
			if (key.equalsIgnoreCase("op"))
				opExpr = new FormatParser(attr.getValue(), element);
			else if (key.equalsIgnoreCase("in") || key.equalsIgnoreCase("input"))
				inExpr = new FormatParser(attr.getValue(), element);
			else if (key.equalsIgnoreCase("out") || key.equalsIgnoreCase("output"))
				outExpr = new FormatParser(attr.getValue(), element);
			else
				throw new ElementException(name, "Unknown attribute \"" + key + "\".", element);
		}
		if (opExpr == null)
			throw new ElementException(name, "The operation (op) must be specified for " + name + ".", element);
	}

	/** First and last children are kept apart from the children run for each row. */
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

	/** Runs the children for each row pushed by the operation. */
	private class RowRunner implements TreeVisitor {
		private final CallContext2 outer;
		private final String out;
		int count = 0;
		boolean stopped = false;
		AttributeItem last = null;

		RowRunner(CallContext2 outer, String out) {
			this.outer = outer;
			this.out = out;
		}

		@Override
		public void visit(CallContext2 context, AttributeItem row) throws ODataException {
			if (stopped)
				return;
			AttributeItem copy = AttributeItem.deepCopy(row, true);
			outer.pushElement(copy);
			if (out != null && out.length() > 0)
				outer.getVariable(out).setValue(copy);
			try {
				if (count == 0)
					runAll(firsts, outer);
				count++;
				last = copy;
				for (Element child : element.getChildren()) {
					if (child.node instanceof ThrowingConsumer)
						((ThrowingConsumer) child.node).accept(outer);
				}
			} catch (ContinueException e) {
				// the row ends here; the next one runs
			} catch (BreakException e) {
				stopped = true;
			} finally {
				outer.popElement();
			}
		}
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
			String op = opExpr.evaluate(context);
			AttributeItem input = inExpr == null ? context.getCurrentItem() : context.getItem(inExpr.evaluate(context));
			RowRunner runner = new RowRunner(context, outExpr == null ? null : outExpr.evaluate(context));
			try {
				context.call(op, input, runner, null, null);
			} catch (BreakException e) {
				runner.stopped = true;
			}
			if (runner.last != null && !lasts.isEmpty()) {
				context.pushElement(runner.last);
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
