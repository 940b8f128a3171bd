package LorbeVel;

/**
 * A visitable node that wraps another visitor: visiting it runs the operation through
 * {@link #accept}, and unwrapping it yields the visitor it wraps.
 */
public abstract class VisitorNode<P> implements Visitor<P> {
	private final Visitor<P> visitor;

	protected VisitorNode(Visitor<P> visitor) {
		this.visitor = visitor;
	}

	public Visitor<P> getVisitor() {
		return this.visitor;
	}

	@Override
	public Visitor<P> unwrap() {
		return this.visitor;
	}

	@Override
	public <R> void visit(VisitOperation<R, P> operation) throws Exception {
		accept(operation);
	}

	protected abstract <R> void accept(VisitOperation<R, P> operation) throws Exception;
}
