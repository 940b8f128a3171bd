package LorbeVel;

/**
 * Every item and set it visits is bound to one shared ExprWalker, which is created in configure().
 */
public class DelegatingBinding extends AbstractDispatcher {
	private ExprWalker delegate;

	DelegatingBinding(QueryContext3 context4) {
		super(context4);
	}

	/**
	 * Runs from configure(). Until this has run, getDelegate() returns null and the bind methods
	 * would hand out null.
	 */
	protected void initDelegate(QueryContext3 context4) {
		delegate = new ExprWalker(context4);
		setDelegateFlag(false);
	}

	public ExprWalker getDelegate() {
		return delegate;
	}

	private void setDelegateFlag(boolean flag) {
		getDelegate().setFlag(flag);
	}

	protected ExprWalker bindPrimary(Visitor<QueryContext3> visitor1, QueryContext3 context4) throws Exception {
		if (visitor1 instanceof ParentNode)
			((ParentNode) visitor1).attachWalker(getDelegate());
		return getDelegate();
	}

	protected ExprWalker bindSecondary(ParentNode<QueryContext3> parentnode, QueryContext3 context4) throws Exception {
		parentnode.setWalker(getDelegate());
		return getDelegate();
	}

	@Override
	protected void configure(Object obj) {
		initDelegate((QueryContext3) obj);
	}

	@Override
	protected Object visitSet(ParentNode parentnode, Object obj) throws Exception {
		return bindSecondary(parentnode, (QueryContext3) obj);
	}

	@Override
	protected Object visitItem(Visitor visitor1, Object obj) throws Exception {
		return bindPrimary(visitor1, (QueryContext3) obj);
	}
}
