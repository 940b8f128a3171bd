package LorbeVel;

import java.util.Enumeration;

/**
 * Handler for an element that may only sit under one of the allowed parent tags.
 */
public class TreeNode implements ThrowingConsumer {

   static final ElementKey DEFAULT_KEY = new ElementKey("default","rsb:default","api:default","arc:default");    

	private String name = null;
	private Element node;

	public TreeNode(Element node) throws ElementException {
		this.node = node;

		this.name = DEFAULT_KEY.resolveName(node);
		// The parent is validated before its tag name is read for the placement check.
		ElementValidator.validate(this.node.getParent());

		if(!SelectElement.TAG_NAMES.matches(this.node.getParent().getTagName() )){
			throw new ElementException(this.getName(),this.getName() +  " cannot be a child of " + this.node.getParent().getName() + ".",this.node);
		}
		
	}

	/**
	 * Runs child handlers in order; exit always runs, and on failure onError runs before the
	 * exception is rethrown.
	 */
	@Override
	public void accept(CallContext2 context) throws ODataException {
		context.setPosition(this.node.position);
		context.enter(this);

		try {
			Enumeration<Element> it = this.node.getChildren().elements();
			while (it.hasMoreElements()) {
				ThrowingConsumer child = (ThrowingConsumer) it.nextElement().node;
				// Children without a handler are skipped.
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
