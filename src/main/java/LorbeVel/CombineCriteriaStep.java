package LorbeVel;

import java.util.List;

/**
 * Join visitor for CombineCriteria nodes. It rewrites only the nodes that isValidJoin accepts.
 */
final class CombineCriteriaStep
	extends AbstractJoinVisitor {

	public CombineCriteriaStep( DataSource source, List<Exception> pl) {
		super( NodeType.CombineCriteria, source, pl);
	} // End CombineCriteriaStep(DataSource, List<Exception>)

	@Override
	public void rewriteJoin( AbstractDatabaseCatalog node, ProviderContext pc) {
		// A new rewriter is made on every call, so no rewrite state carries over between nodes.
		JoinRewriter rewriter = new JoinRewriter( null, errors, node);
		rewriter.apply( node, context, pc);
	} // End rewriteJoin(Node, ProviderContext)

	@Override
	protected boolean isJoinCandidate(AbstractDatabaseCatalog node) {
		return isValidJoin( node);
	} // End isJoinCandidate( Node)

} // End CombineCriteriaStep
