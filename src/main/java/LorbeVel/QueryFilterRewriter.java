package LorbeVel;

import java.util.ArrayList;

/**
 * Applies renaming and aliasing rules to column expressions, choosing rules by clause and table.
 */
public class QueryFilterRewriter extends ExpressionRewriter {

	private ArrayList<RewriteRule> rules = new ArrayList<RewriteRule>();

	public void addRule(String typeName, String name, String value, String assignmentName, String replacement) {
		RenamingRule rule = new RenamingRule(typeName, name, value, assignmentName, replacement);
		rules.add(rule);
	}

	public void addRule(String typeName, String name, String value, String assignmentName) {
		ColumnFilterRule rule = new ColumnFilterRule(typeName, name, value, assignmentName);
		rules.add(rule);
	}

	@Override
	protected Column rewriteExpression(final Column e) throws Exception {

		// Clause codes: 1 select list, 3 criteria, 4 group by, 5 having, 6 order by, 0 anything
		// else.
		int clause = clauseType(e);

		Expression2 result = e;

		RewriteRule[] matched = matchingRules(clause, e);
		// All matching rules are applied in the order they were added, each one to the previous
		// result.
		for (RewriteRule action : matched) {
			result = action.rewrite(result);
		}

		// The rewritten expression still goes to the base rewriter.
		return super.rewriteExpression((Column) result);
	}

	private RewriteRule[] matchingRules(int clause, Expression2 e) {
		// An expression with no table, or a table that cannot be resolved, is matched with null
		// prefix, suffix and name.
		TableName nt = currentNode.findSchema(e.getTable() == null ? null : e.getTable().getAlias());

		ArrayList<RewriteRule> results = new ArrayList<RewriteRule>();

		for (int n = 0, count = rules.size(); n < count; n++) {
			RewriteRule rule = rules.get(n);
			if (nt == null && rule.matches(clause, null, null, null, e.getColumnName())
					|| nt != null && rule.matches(clause, nt.getPrefix(), nt.getSuffix(), nt.getName(), e.getColumnName())) {
				results.add(rule);
			}
		}

		return results.toArray(new RewriteRule[results.size()]);
	}

	private int clauseType(Expression2 e) {
		int clause = 0;
		if (currentNode.createItems().indexOf(e) > -1) {
			clause = 1;
		} else if (currentClause == ClauseType.CRITERIA) {
			clause = 3;
		} else if (currentClause == ClauseType.ORDERBY) {
			clause = 6;
		} else if (currentClause == ClauseType.HAVING) {
			clause = 5;
		} else if (currentClause == ClauseType.GROUPBY) {
			clause = 4;
		}
		return clause;
	}

	/**
	 * Replaces the column name and keeps any alias. It matches in every clause.
	 */
	class RenamingRule extends RewriteRule {

		private String prefix, suffix, name, assignmentName, replacement;

		public RenamingRule(String prefix, String suffix, String name, String assignmentName, String replacement) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.name = name;
			this.assignmentName = assignmentName;
			this.replacement = replacement;
		}

		@Override
		protected boolean matches(int clause, String prefix, String suffix, String name, String columnName) {
			// A null prefix, suffix or name matches anything. The column name must always match
			// assignmentName.
			if (this.prefix != null && !TextUtil.sameText(prefix, this.prefix)
					|| this.suffix != null && !TextUtil.sameText(suffix, this.suffix)
					|| this.name != null && !TextUtil.sameText(name, this.name)
					|| !TextUtil.sameText(columnName, this.assignmentName)) {
				return false;
			}
			return true;
		}

		@Override
		protected Expression2 rewrite(Expression2 e) {

			// Star expressions and non-Assignment expressions are left unchanged.
			if (e instanceof Assignment && !(e instanceof StarExpression)) {
				Expression2 result = e;
				if (e.hasAlias()) {
					result = new Assignment(e.getTable(), replacement, e.getAlias(), ((Assignment) e).getColumnInfo());
				} else {
					result = new Assignment(e.getTable(), replacement, ((Assignment) e).getColumnInfo());
				}
				e = result;
			}

			return e;
		}
	}

	/**
	 * Gives an unaliased select-list column an alias equal to its own name.
	 */
	class ColumnFilterRule extends RewriteRule {

		private String prefix, suffix, name;

		private String assignmentNamePattern;

		public ColumnFilterRule(String prefix, String suffix, String name, String assignmentPattern) {

			this.prefix = prefix;
			this.suffix = suffix;
			this.name = name;
			this.assignmentNamePattern = assignmentPattern;
		}

		@Override
		protected Expression2 rewrite(Expression2 e) {
			if (!(e instanceof Assignment) || e instanceof StarExpression || e.hasAlias()) {
				return e;
			}
			return new Assignment(e.getTable(), e.getColumnName(), e.getColumnName(), ((Assignment) e).getColumnInfo());
		}

		@Override
		protected boolean matches(int clause, String prefix, String suffix, String name,
				String columnName) {
			// Matches only in the select list (clause 1). Null criteria act as wildcards.
			if (clause == 1 && (this.prefix == null || TextUtil.sameText(prefix, this.prefix)) && (this.suffix == null || TextUtil.sameText(suffix, this.suffix)) && (this.name == null || TextUtil.sameText(name, this.name)) && (assignmentNamePattern == null || TextUtil.sameText(columnName, assignmentNamePattern))) {
				return true;
			}

			return false;
		}

	}

}
