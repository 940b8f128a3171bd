package LorbeVel;

public abstract class NestedAggregateVisitor extends SqlTreeTransformer {
	private boolean inNested = false;                             // Whether the visitor is inside a nested expression

	// A statement starts outside any nested expression
	@Override
	protected boolean visit(AbstractDatabaseCatalog node) throws Exception {
		// The flag is saved and restored in finally so nested visits cannot leak their state.
		boolean savedNested = this.inNested;
		this.inNested = false;

		boolean result;
		try {
			result = super.visit(node);
		}
		finally {
			this.inNested = savedNested;
		}

		return result;
	}

	// Everything below an expression is nested
	@Override
	protected Column rewriteExpression(Column expr) throws Exception {
		boolean savedNested = this.inNested;
		this.inNested = true;

		Column result;
		try {
			result = super.rewriteExpression(expr);
		}
		finally {
			this.inNested = savedNested;
		}

		return result;
	}

	// Top-level join criteria and having conditions are passed to rewriteHaving
	@Override
	protected Condition rewriteCondition(Condition condition) throws Exception {
		// Inside a Join scope the condition counts as criteria; the original clause is restored
		// afterwards.
		ClauseType savedClause = this.currentClause;                       // Save clause position
		if(this.peekScope() instanceof Join) {
			this.currentClause = ClauseType.CRITERIA;                 // Conditions of a join count as criteria
		}

		boolean outerNestedLevel = this.inNested;
		boolean isJoinOrHavingClause = this.currentClause == ClauseType.CRITERIA || this.currentClause == ClauseType.HAVING;
		try {
			if(condition instanceof Condition2 || condition instanceof BooleanExpression) {
				this.inNested = true;
			}

			Condition rewrittenCondition = super.rewriteCondition(condition);
			// rewriteHaving runs only for the outermost criteria or HAVING condition, never for
			// ones nested in an expression.
			if(rewrittenCondition != null && !outerNestedLevel && isJoinOrHavingClause) {
				rewrittenCondition = rewriteHaving(rewrittenCondition);
			}

			return rewrittenCondition;
		}
		finally {
			this.currentClause = savedClause;
			this.inNested = outerNestedLevel;
		}
	}

	protected abstract Condition rewriteHaving(Condition condition) throws Exception;
}
