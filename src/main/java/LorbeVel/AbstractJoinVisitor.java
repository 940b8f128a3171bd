package LorbeVel;

import java.util.List;

/**  Abstract class for declaring component to rewrite joins*/
abstract class AbstractJoinVisitor {

	protected final NodeType options;
	protected final DataSource context;
	protected final List<Exception> errors;

	protected AbstractJoinVisitor (
		final NodeType options,
		final DataSource context,
		final List<Exception> errors) {
		this.options = options;
		this.context = context;
		this.errors = errors;
	}

	/**
	 * Skips any node that the subclass does not accept. Otherwise it rewrites the node with a
	 * provider context taken from that same node.
	 */
	public void process (
		final AbstractDatabaseCatalog nodeAbstract) {
		if (!this.isJoinCandidate (nodeAbstract))
			return;
		this.rewriteJoin (nodeAbstract, ProviderContext.of (nodeAbstract));
	}

	/**  Rewrites the joins of the given node using its provider context*/
	public abstract void rewriteJoin (
		AbstractDatabaseCatalog nodeAbstract,
		ProviderContext schemaLookup);

	protected abstract boolean isJoinCandidate (
		AbstractDatabaseCatalog nodeAbstract);

	/**
	 * Accepts only QueryNode instances that have at least one table and a non-null schema.
	 */
	protected static boolean isValidJoin (
		final AbstractDatabaseCatalog nodeAbstract) {
		if (!(nodeAbstract instanceof QueryNode)) return false;
		boolean result = true;
		if (nodeAbstract.getTables ().size () == 0) result = false;
		if (nodeAbstract.getSchema () == null) result = false;
		return result;
	}

	/**
	 * Accepts insert, subquery-table and nested-query nodes that have a schema. A NestedQuery
	 * qualifies even with no tables.
	 */
	protected static boolean isOuterJoinCandidate (
		final AbstractDatabaseCatalog nodeAbstract) {
		if (!(nodeAbstract instanceof InsertStatement) && !(nodeAbstract instanceof SubqueryTable)) if (!(nodeAbstract instanceof NestedQuery)) return false;
		return (nodeAbstract.getTables ().size () != 0 || nodeAbstract instanceof NestedQuery) && nodeAbstract.getSchema () != null;
	}

	public NodeType getOptions () { return this.options; }
}
