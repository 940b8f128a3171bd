package LorbeVel;

import java.util.List;

public interface QueryNode extends QueryElement {
	String getName();

	QueryNode getParent();

	void replaceChild(Clause oldClause, Clause newClause) throws Exception;

	List<Clause> getChildren();

	boolean isLeaf();

	boolean isRoot();

	boolean isDistinct();

	boolean isGrouped();

	boolean isAggregate();

	boolean isHaving();

	boolean isCorrelated();

	boolean isStar();

	boolean isSubquery();

	String getTableName();

	String getAlias();

	int getLimit();

	int getOffset();

	void setOffset(int offset);

	/**
	 * Takes a start and end bound.
	 */
	ColumnSpec getRange(int start, int end);

	void bind(QueryContext3 context) throws Exception;

	Row buildExpression(Target target) throws Exception;

	Row buildCondition(Target target) throws Exception;

	QueryNode[] getSubqueries();

	/**
	 * May throw when checking whether another node can be merged.
	 */
	boolean canMerge(QueryNode other, QueryContext3 context) throws Exception;

	Row getSelectPlan();

	/**
	 * Called after the node has been built.
	 */
	void finish() throws Exception;
}
