package LorbeVel;

/**
 * Every item and set it visits is bound to one shared ExprWalker, which is created in configure().
 */
public class DelegatingBinding extends AbstractDispatcher {
	private ExprWalker delegate;

	DelegatingBinding(QueryContext3 context) {
		super(context);
	}

	/**
	 * Runs from configure(). Until this has run, getDelegate() returns null and the bind methods
	 * would hand out null.
	 */
	protected void initDelegate(QueryContext3 context) {
		delegate = new ExprWalker(context);
		setDelegateFlag(false);
	}

	public ExprWalker getDelegate() {
		return delegate;
	}

	private void setDelegateFlag(boolean flag) {
		getDelegate().setFlag(flag);
	}

	protected ExprWalker bindPrimary(Visitor<QueryContext3> visitor, QueryContext3 context) throws Exception {
		if (visitor instanceof ParentNode)
			((ParentNode) visitor).attachWalker(getDelegate());
		return getDelegate();
	}

	protected ExprWalker bindSecondary(ParentNode<QueryContext3> node, QueryContext3 context) throws Exception {
		node.setWalker(getDelegate());
		return getDelegate();
	}

	@Override
	protected void configure(Object context) {
		initDelegate((QueryContext3) context);
	}

	@Override
	protected Object visitSet(ParentNode node, Object context) throws Exception {
		return bindSecondary(node, (QueryContext3) context);
	}

	@Override
	protected Object visitItem(Visitor visitor, Object context) throws Exception {
		return bindPrimary(visitor, (QueryContext3) context);
	}
}
