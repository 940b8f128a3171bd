package LorbeVel;

/**
 * Sends each node to visitItem or visitSet; configure runs from the constructor, before subclass
 * fields are initialized.
 */
public abstract class AbstractDispatcher<R, P> implements VisitOperation<R, P> {
    protected AbstractDispatcher(P param) {
        initialize(param);
    }

    private R dispatch(Visitor<P> nodeVisitor, P param) throws Exception {
        return visitItem(nodeVisitor, param);
    }

    private R dispatchSet(ParentNode<P> node, P param) throws Exception {
        return visitSet(node, param);
    }

    protected abstract R visitItem(Visitor<P> nodeVisitor, P param) throws Exception;

    protected abstract R visitSet(ParentNode<P> node, P param) throws Exception;

    @Override
    public R apply(Visitor<P> node, P param) throws Exception {
        // A node that unwraps to null is treated as a set of nodes.
        if (node.unwrap() == null) return dispatchSet((ParentNode<P>) node, param);

        if (node instanceof Visitor) return dispatch(node, param);

        return null;
    }

    private void initialize(P param) {
        configure(param);
    }

    protected abstract void configure(P param);
}
