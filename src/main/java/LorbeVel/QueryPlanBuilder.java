package LorbeVel;

import java.util.List;

public class QueryPlanBuilder extends AbstractDispatcher {

	private ExprWalker result;
	private NodeResult root;
	private ServiceContext2 context;

	public NodeResult getResult() {
		return root;
	}

	QueryPlanBuilder(QueryContext3 chain, ServiceContext2 db, ExprWalker result) {
		super(chain);
		this.context = db;
		this.result = result;
	}

	private NodeResult createRoot(ParentNode<QueryContext3> select) throws Exception {
		root = buildPlan(select);
		root.init(result, 0, null);
		return root;
	}

	private void applyLimits(NodeResult start, ParentNode<QueryContext3> select) throws Exception {
		// Unlimited fetches always start at the first row and ignore the statement's offset; else the
		// first row is the one after the OFFSET rows.
		int fromRow = ArgUtil.isUnlimited(result.getContext().getState()) ? 1 : getOffset(select) + 1;
		int limit = getLimit(select);
		ExecSettings fetchOptions = result.getContext().getExecSettings();
		start.apply(fromRow, limit, fetchOptions.getTimeout(), fetchOptions.getFetchSize());
	}

	protected NodeResult buildPlan(ParentNode<QueryContext3> select) throws Exception {
		// The first FROM item becomes the head of the chain; it has no join, so it gets
		// RowMode.NONE.
		List plans = result.getFromItems(0);
		TableRef origin = (TableRef) plans.get(0);
		Join join = origin.getJoin();
		NodeResult first = createNode(select.getContext(), select.getPayload(), origin, RowMode.NONE);
		NodeResult last = first;
		NodeResult current;
		RowMode strategy;
		TableRef from;
		// Each later item takes its join type from the join on the item before it, then is
		// attached after the previous node.
		for (int i = 1; i < plans.size(); i++) {
			strategy = join.getType();
			from = (TableRef) plans.get(i);
			current = createNode(select.getContext(), select.getPayload(), from, strategy);
			last.attach(current);
			last = current;
			join = from.getJoin();
		}
		// The rest of the SELECT is evaluated over the chain's rows; limits go on the head only.
		NodeResult head = select.getContext() instanceof SelectNode
				? new SelectEvaluator(first, (SelectNode) select.getContext(), select.getPayload(), context) : first;
		applyLimits(head, select);
		return head;
	}

	protected int getOffset(ParentNode<QueryContext3> select) {
		return ((SelectNode) select.getContext()).getUpperValue();
	}

	protected int getLimit(ParentNode<QueryContext3> select) {
		return ((SelectNode) select.getContext()).getLowerValue();
	}

	private NodeResult createNode(AbstractDatabaseCatalog parent, QueryContext3 chain, TableRef expression, RowMode plan) throws Exception {
		return context.newQuery((Node) parent, chain, expression, plan);
	}

	protected NodeResult buildFromQuery(ParentNode<QueryContext3> query, QueryContext3 stmtChain) throws Exception {
		return createRoot(query);
	}

	protected NodeResult buildFromTable(Visitor<QueryContext3> table, QueryContext3 continuation) throws Exception {
		// Table visits build no plan here.
		return null;
	}

	protected void visitNode(QueryContext3 chain) {
	}

	@Override
	protected void configure(Object node) {
		visitNode((QueryContext3) node);
	}

	@Override
	protected Object visitSet(ParentNode node, Object ctx) throws Exception {
		return buildFromQuery(node, (QueryContext3) ctx);
	}

	@Override
	protected Object visitItem(Visitor table, Object ctx) throws Exception {
		return buildFromTable(table, (QueryContext3) ctx);
	}

}
