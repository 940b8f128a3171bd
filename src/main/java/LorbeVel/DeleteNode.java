package LorbeVel;

import java.util.Enumeration;

/**
 * A node that deletes an item, an attribute or a namespace declaration.
 */
public class DeleteNode implements ExecutableNode {

	static final ElementKey UNSET = new ElementKey("unset", "rsb:unset", "api:unset", "arc:unset");

	/** The name of this node. */
	private String name = null;

	/** The item to delete. */
	private FormatParser itemNode;

	/** The attribute to delete. */
	private FormatParser attrNode;

	/** The namespace declaration to delete. */
	private FormatParser nsNode;

	/** A reference to the config for this node. */
	private Element config;

	/**
	 * Construct a new node instance.
	 * @param config The config element to parse.
	 * @throws ElementException Configuration is incorrect.
	 */
	public DeleteNode(Element config) throws ElementException {

		this.config = config;

		// The name comes from the first of the listed label attributes found on the element, so it
		// is set before any attribute error that reports it.
		name = UNSET.lookup(config);

		// Number of attributes read.
		int all = 0;

		XmlAttribute currentAttr;
		String key;

		// Only item, attr and ns are accepted, matched without regard to case; any other attribute
		// fails the whole node at configuration time. A repeated attribute keeps only its last
		// value.
		Enumeration enAttr = this.config.attributes.elements();
		while (enAttr.hasMoreElements()) {

			currentAttr = (XmlAttribute) enAttr.nextElement();
			key = currentAttr.getName();
			String value = currentAttr.getValue();

			if (key.equalsIgnoreCase("item"))
				itemNode = new FormatParser(value, this.config);
			else if (key.equalsIgnoreCase("attr"))
				attrNode = new FormatParser(value, this.config);
			else if (key.equalsIgnoreCase("ns"))
				nsNode = new FormatParser(value, this.config);
			else
				throw new ElementException(getName(), "Unknown attribute \"" + key + "\".", this.config);

			// The count is kept but not read afterwards.
			all++;
		}

	}

	/**
	 * Execute the node in the given context.
	 * @param context The context to execute within.
	 * @throws ConnectorException The execution failed.
	 */
	@Override
	public void accept(CallContext2 context) throws ODataException {

		// Self instrumentation.
		context.enter(config.location);
		// The node is pushed before the work and popped in the finally block, so the context stack
		// stays balanced whether the delete succeeds or throws.
		context.push(this);
		try {
			deleteNode(this, context);
		}
		catch (ConnectorException e) {
			// The error is reported against this node and then rethrown unchanged, so callers
			// still see the original exception.
			context.error(this, e);
			throw e;
		} finally {
			context.pop(this);
		}

	}

	/**
	 * Execute the delete in the given context.
	 * @param node The node to execute.
	 * @param context The context to execute within.
	 * @throws ConnectorException The execution failed.
	 */
	public static void deleteNode(DeleteNode node, CallContext2 context) throws ODataException {

		AttributeItem curElement = null;
		String restriction = null;
		int lastPos;

		/*
		 * If item was specified, then grab the Result Set. Otherwise, use the
		 * element currently in context.
		 */
		if (node.itemNode != null) {
			// The item expression is evaluated again further down; each evaluation must yield the
			// same name for the guard and the removal to agree.
			curElement = context.getElement(node.itemNode.evaluate(context));
		}
		else {
			curElement = context.getCurrent();
		}

		/*
		 * If an attr was specified, figure out the short name and use it as
		 * the restriction.
		 */
		if (node.attrNode != null) {
			String attributes = node.attrNode.evaluate(context);
			restriction = attributes;
			// A dotted attr value names its own element before the first dot, e.g. "rs.col.x"
			// selects element "rs" and restricts to "col.x", replacing any element chosen by item.
			if ((lastPos = attributes.indexOf('.')) != -1) {
				curElement = context.getElement(attributes.substring(0, lastPos));
				restriction = attributes.substring(lastPos+1);
			}
		}

		/*
		 * Delete the requested namespace for the element
		 */
		if (node.nsNode != null) {
			XmlNamespaceDeclaration decl = new XmlNamespaceDeclaration(node.nsNode.evaluate(context));
			if (curElement == null)
				throw new ElementException(node.getName(), "No element to remove the namespace declaration from.", node.config);
			// The newly constructed object is never null, so this branch always runs and the
			// exception is not reached.
			if (decl != null) {
				// This runs before the null check below, so an ns attribute with no resolved
				// element needs curElement to be non-null here.
				curElement.removeAttribute(decl.prefix, decl.uri);
			}
			else
				throw new ElementException(node.getName(), "Invalid namespace declaration: " + node.nsNode.evaluate(context), node.config);
		}

		/*
		 * If we have a valid element, either restrict it to the attribute or
		 * remove the item.
		 */
		if (curElement != null) {

			// With attr given, the element is narrowed to that attribute and is not removed, even
			// if item was also given.
			if (restriction != null) {

				curElement.restrictTo(restriction);

			}
			else if (node.itemNode != null) {

				// Items whose names start with an underscore are refused, so such items cannot be
				// removed through this node.
				if (node.itemNode.evaluate(context).startsWith("_")) {
					throw new ElementException(node.getName(),
							"You cannot delete an item whose name start with _ :" +
							node.itemNode.evaluate(context),node.config);
				}

				/*
				 * No restriction, so remove the element completely.
				 */
				context.removeElement(node.itemNode.evaluate(context));

			}
		}
	}

	/**
	 * The name of this node.
	 */
	public String getName() {
		return name;
	}

}
