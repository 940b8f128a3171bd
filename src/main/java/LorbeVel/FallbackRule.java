package LorbeVel;

import java.util.Enumeration;

/**
 * Handler for an else element: the branch an if (or exists, equals, match...) element runs when
 * its condition does not hold. The parent takes it out of its children when it is added, so it
 * only runs through the parent.
 */
public class FallbackRule implements ThrowingConsumer {
	static final ElementKey ELSE_KEY = new ElementKey("else", "rsb:else", "api:else", "arc:else");

	private String name = null;
	private Element element;

	public FallbackRule(Element element) throws ElementException {
		this.element = element;
		this.name = ELSE_KEY.getName(element);
		ElementValidator.validate(this.element.getParent());

		if (!(this.element.getParent().node instanceof IfStatement)
				&& !(this.element.getParent().node instanceof NameMatchRule)) {
			throw new ElementException(getName(), getName() + " can only be within " + ElementKey.qualify(getName(), "if")
					+ " or " + ElementKey.qualify(getName(), "match") + ".", this.element);
		}
		if (element.attributes != null && element.attributes.size() != 0) {
			throw new ElementException(getName(), getName() + " should not have any attributes.", this.element);
		}
	}

	/** Runs the children in order; children without a handler are skipped. */
	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setPosition(this.element.position);
		context.enter(this);

		try {
			for (Enumeration e = this.element.getChildren().elements(); e.hasMoreElements();) {
				ThrowingConsumer child = (ThrowingConsumer) ((Element) e.nextElement()).node;
				if (child != null) {
					child.accept(context);
				}
			}
		} catch (ODataException e) {
			context.onError(this, e);
			throw e;
		} finally {
			context.exit(this);
		}
	}

	public String getName() {
		return this.name;
	}
}
