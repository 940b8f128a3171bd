package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A list of conditions that are OR-ed together. and() multiplies the terms pairwise, and or()
 * merges them pairwise.
 */
class ExpressionSet {

	private List<SqlCondition> terms;
	private SqlCondition result;
	private final QueryContext3 context;
	private final boolean flagged;

	public ExpressionSet(List<SqlCondition> terms, boolean flagged, QueryContext3 context) {
		this.terms = terms;
		this.flagged = flagged;
		this.context = context;
	}

	public ExpressionSet(boolean active, String sqlText, Boolean truth, CriteriaMap criteria, QueryContext3 context) {
		this(active, sqlText, truth, criteria, false, context);
	}

	public ExpressionSet(boolean active, String sqlText, Boolean truth, CriteriaMap criteria, boolean flagged,
			QueryContext3 context) {
		this(new SqlCondition(active, sqlText, truth, false, criteria), flagged, context);
	}

	private ExpressionSet(SqlCondition term, boolean flagged, QueryContext3 context) {
		terms = new ArrayList<>();
		terms.add(term);
		this.flagged = flagged;
		this.context = context;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Every term of this set is merged with every term of s, so 2 terms by 3 terms gives up to 6
	 * results in sink.
	 */
	public ExpressionSet and(ExpressionSet s) throws Exception {
		ArrayList<SqlCondition> sink = new ArrayList<>();
		for (SqlCondition term1 : terms)
			for (SqlCondition term2 : s.terms)
				term1.mergeInto(term2, sink, context);

		return new ExpressionSet(sink, flagged || s.flagged, context);
	}

	public ExpressionSet or(ExpressionSet s) throws Exception {
		SqlCondition ft = null;
		HashSet<SqlCondition> merged = new HashSet<SqlCondition>();
		boolean flag = flagged || s.flagged;
		for (SqlCondition term1 : terms) {
			for (SqlCondition term2 : s.terms) {
				// A null result means the pair could not be combined, so both terms are kept. A
				// true result makes the whole OR true, and the set becomes "1=1".
				SqlCondition t = term1.or(term2, false, context);
				if (t == null) {
					merged.add(term1);
					merged.add(term2);
				} else if (t.isTrue())
					return new ExpressionSet(false, "1=1", Boolean.valueOf(true), null, false, context);
				else if (t.isFalse()) {
					if (ft == null)
						ft = t;
				} else {
					merged.add(t);
				}
			}
		}

		List<SqlCondition> sink = new ArrayList<SqlCondition>();
		
		if (!merged.isEmpty()) {
			for (SqlCondition t : merged)
				sink.add(t);

		} else 	if (ft != null)
			sink.add(ft);
			
		return new ExpressionSet(sink, flag, context);
	}

	/**
	 * Negates every term and merges the negations into one condition, keeping only the first merge
	 * output at each step.
	 */
	public ExpressionSet simplify() throws Exception {
		SqlCondition t1 = terms.get(0).not(context);
		List<SqlCondition> os = new ArrayList<SqlCondition>();
		for (int c = 1; c < terms.size(); c++) {
			SqlCondition t = terms.get(c).not(context);
			t1.mergeInto(t, os, context);
			t1 = os.get(0);
			os.clear();
		}
		return new ExpressionSet(t1, flagged, context);
	}

	/**
	 * OR-folds all terms into result. When a false term is present alongside others, the false
	 * terms are dropped, and if none remain, result becomes the only term.
	 */
	public void evaluate() throws Exception {
		SqlCondition t1 = terms.get(0);
		boolean bf = t1.isFalse();
		for (int i = 1; i < terms.size(); i++) {
			SqlCondition t = terms.get(i);
			bf = bf || t.isFalse();
			t1 = t1.or(t, true, context);
		}

		// drop the always-false terms when other terms remain
		if (bf && terms.size() > 1) {
			List<SqlCondition> kept = new ArrayList<SqlCondition>();
			for (SqlCondition t : this.terms) {
				if (!t.isFalse())
					kept.add(t);
			}

			this.terms = kept;
		}
		result = t1;
		if (this.terms.size() == 0)
			this.terms.add(result);
	}

	/**
	 * Reports result.isUnknown(), not result.isTrue().
	 */
	public boolean isTrue() {
		return result.isUnknown();
	}

	public boolean isFalse() {
		return result.isFalse();
	}

	public boolean hasMultipleTerms() {
		return terms.size() > 1;
	}

	public List<SqlCondition> getTerms() {
		return terms;
	}

	@Override
	public String toString() {
		return result == null ? "Evaluation..." : result.getSqlText();
	}
}
