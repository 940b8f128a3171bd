package LorbeVel;

import java.util.List;

/** Rewrites the implicit joins of a query node according to the configured join type. */
final class ImplicitJoinRewriter
	extends AbstractJoinVisitor {

	public ImplicitJoinRewriter (
		NodeType type,
		DataSource root,
		List<Exception> errors) {
		super (type, root, errors);
	}

	/**
	 * Picks an expander for the configured join type. A cross join gets no join conditions, while
	 * natural, comma and inner joins do. Any other type leaves the node unchanged.
	 */
	@Override
	public void rewriteJoin (
		AbstractDatabaseCatalog nodeAbstract,
		ProviderContext schemaLookup) {
		JoinExpander join = null;
		if (NodeType.ImplicitCrossJoin == this.getOptions ()) {
			join = new JoinExpander (
				null,
				this.errors,
				RowMode.CROSS);
		} else if (NodeType.ImplicitNaturalJoin == this.getOptions ()) {
			join = new JoinExpander (
				new JoinConditions (null, this.errors),
				this.errors,
				RowMode.NATURAL);
		} else if (NodeType.ImplicitCommaJoin == this.getOptions ()) {
			join = new JoinExpander (
				new JoinConditions (null, this.errors),
				this.errors,
				RowMode.COMMA);
		} else if (NodeType.ImplicitInnerJoin == this.getOptions ()) {
			join = new JoinExpander (
				new JoinConditions (null, this.errors),
				this.errors,
				RowMode.INNER);
		}
		if (join == null) return;
		join.expand ((AbstractLoadStatement) nodeAbstract, this.context, schemaLookup);
	}

	/**
	 * Only query nodes that have at least one table and a schema are rewritten.
	 */
	@Override
	protected boolean isJoinCandidate (
		AbstractDatabaseCatalog nodeAbstract) {
		return ImplicitJoinRewriter.isValidJoin (nodeAbstract);
	}
}
