package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Pushes the criteria of a SELECT into its request as query parameters, by the other:filter
 * attribute of the table's columns ("param:op1,op2;param2", see FilterParamParser): a comparison
 * "column op constant" of the AND-ed WHERE condition whose operator the column lists for a
 * parameter is sent as that parameter (paramname#/paramvalue#). applyFilter and applySearch pick
 * the comparisons (CONTAINS is the search), addColumns and addKeyColumns match them with the
 * columns' filter attributes, and build writes the parameters. The driver still evaluates the
 * whole WHERE condition on the rows, so a comparison that is not pushed only costs rows.
 */
class QueryFilterBuilder {
	private final SelectNode select;
	private final Parameters params;
	/** The picked comparisons, each "column op constant". */
	private final List<ComparisonPredicate> criteria = new ArrayList<ComparisonPredicate>();
	private final Vector<String> names = new Vector<String>();
	private final Vector<String> values = new Vector<String>();

	QueryFilterBuilder(SelectNode select, ColumnArrayMetadata columns, QueryType type, Parameters params) {
		this.select = select;
		this.params = params;
	}

	/** Picks the comparisons of the WHERE condition other than CONTAINS. */
	public void applyFilter(Parameters p) {
		pick(select.getWhere(), false);
	}

	/** Picks the CONTAINS comparisons of the WHERE condition. */
	public void applySearch(Parameters p) {
		pick(select.getWhere(), true);
	}

	private void pick(Expression2 condition, boolean search) {
		if (condition instanceof LogicalCondition) {
			LogicalCondition logical = (LogicalCondition) condition;
			if (logical.getOperator() == BoolOp.And) {
				pick(logical.getLeft(), search);
				pick(logical.getRight(), search);
			}
		} else if (condition instanceof ComparisonPredicate) {
			ComparisonPredicate c = (ComparisonPredicate) condition;
			if (!c.isNegated() && c.getLeft() instanceof ColumnRef && c.getRight() instanceof Literal
					&& (c.getOperator() == ComparisonOperator.CONTAINS) == search)
				criteria.add(c);
		}
	}

	/** Adds a parameter for each picked comparison whose column lists its operator. */
	public void addColumns(Parameters p, ColumnArrayMetadata m) throws ODataException {
		addKeyColumns(null, p, m);
	}

	/**
	 * As addColumns, leaving out a parameter the given request URIs already carry in their query
	 * strings.
	 */
	public void addKeyColumns(List<String> uris, Parameters p, ColumnArrayMetadata m) throws ODataException {
		for (ComparisonPredicate c : criteria) {
			ColumnSpec column = m.find(((ColumnRef) c.getLeft()).getColumnName());
			String filter = column == null ? null : column.getProperty("other:filter");
			if (StringUtils.isNullOrEmpty(filter))
				continue;
			Vector<String> found;
			try {
				found = new FilterParamParser(filter).findParamsFor(ConfigLoader.operatorToString(c.getOperator()));
			} catch (ConnectorException e) {
				throw ErrorFactory2.wrap(e);
			}
			for (String name : found) {
				if (!inUris(uris, name)) {
					names.add(name);
					values.add(c.getRight().getValue().asString(null));
				}
			}
		}
	}

	private static boolean inUris(List<String> uris, String name) {
		if (uris != null) {
			for (String uri : uris) {
				if (uri != null && (uri.contains("?" + name + "=") || uri.contains("&" + name + "=")))
					return true;
			}
		}
		return false;
	}

	/** Writes the parameters found into the request. */
	public void build() throws ODataException {
		for (int i = 0; i < names.size(); i++) {
			params.setValue("paramname#", names.get(i));
			params.setValue("paramvalue#", values.get(i));
		}
	}
}
