package LorbeVel;

import java.util.Comparator;

/**
 * A constraint pairs a record with a comparison operator and the origin it came from; pairs of
 * constraints on the same position are merged through the rule table below.
 */
class Constraint extends ValueHolder<ComparableRecord> {
	private final ComparisonOperator operator;
	private final PropagationMode threshold;
	
	// Combination rule, indexed by [first operator index][second operator index]
	private static Rule rules[][] = new Rule[][] {
		new Rule[] {
			PickFirstIfLessEqualCopy.INSTANCE,
			PickFirstIfLessReversed.INSTANCE,
			FirstIfLessReversed.INSTANCE,
			BothIfLessAltReversed.INSTANCE,
			BothIfLessReversed.INSTANCE,
			Empty.INSTANCE,
			FirstOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			PickFirstIfLess.INSTANCE,
			PickFirstIfLessEqual.INSTANCE,
			FirstIfLessEqualReversed.INSTANCE,
			EqualOrBothIfLessReversed.INSTANCE,
			BothIfGreater.INSTANCE,
			Empty.INSTANCE,
			FirstOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			FirstIfLess.INSTANCE,
			FirstIfLessEqual.INSTANCE,
			FirstIfEqual.INSTANCE,
			FirstIfGreaterEqual.INSTANCE,
			FirstIfGreater.INSTANCE,
			Empty.INSTANCE,
			FirstOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			BothIfLessAlt.INSTANCE,
			EqualOrBothIfLess.INSTANCE,
			FirstIfGreaterEqualReversed.INSTANCE,
			PickFirstIfGreaterEqual.INSTANCE,
			PickFirstIfGreater.INSTANCE,
			Empty.INSTANCE,
			FirstOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			BothIfLess.INSTANCE,
			BothIfGreaterReversed.INSTANCE,
			FirstIfGreaterReversed.INSTANCE,
			PickFirstIfGreaterReversed.INSTANCE,
			PickFirstIfGreaterEqualCopy.INSTANCE,
			Empty.INSTANCE,
			FirstOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			EmptyAlt.INSTANCE,
			EmptyAlt.INSTANCE,
			EmptyAlt.INSTANCE,
			EmptyAlt.INSTANCE,
			EmptyAlt.INSTANCE,
			Empty.INSTANCE,
			EmptyAlt.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			SecondOnly.INSTANCE,
			SecondOnly.INSTANCE,
			SecondOnly.INSTANCE,
			SecondOnly.INSTANCE,
			SecondOnly.INSTANCE,
			Empty.INSTANCE,
			SecondOnly.INSTANCE,
			Both.INSTANCE,
		},
		new Rule[] {
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
			Both.INSTANCE,
		},
	};
	
	public Constraint(
			final ComparableRecord record,
			final ComparisonOperator operator,
			final PropagationMode threshold) {
		super (record);
		this.operator = operator;
		this.threshold = threshold;
	}
	
	public ComparisonOperator getOperator() {
		return operator;
	}
	
	/**
	 * True when this constraint's origin ranks at or above the given one under PropagationMode's
	 * compareTo.
	 */
	public boolean atLeast(final PropagationMode threshold) {
		return this.threshold.compareTo(threshold) >= 0;
	}
	
	public ComparableRecord getRecord() {
		return getValue();
	}
	
	public Constraint[] applyTo(
			final Constraint other, int i,
			QueryContext3 context) throws Exception {
		return Rule.apply(this, other, i, context);
	}
	
	/**
	 * Returns null when the operand has no value. A stored expression is returned as is; otherwise
	 * a literal is built, using the null scalar when the operand is null.
	 */
	public Expression2 getValueExpression() {
		Operand expr = getRecord().getOperand();
		
		if (!expr.hasValue()) {
			return null;
		}
		
		Expression2 right = expr.getExpression();
		
		if (right != null) {
			return right;
		} else if (expr.isNull()) {
			right = new Literal(SqlValue.nullValue());
		} else {
			right = new Literal(new SqlValue(expr.getDataType(), expr.getRawValue(), null));
		}
		
		return right;
	}
	
	/**
	 * The returned index selects the row or column in the rules table, so the order
	 * SMALLER..IS_NOT must stay in step with the table rows. Any operator not listed falls to 7,
	 * whose row and column always keep both constraints.
	 */
	public int operatorIndex() {
		switch (operator) {
		case SMALLER:
			return 0;
		case SMALLER_EQUAL:
			return 1;
		case EQUAL:
			return 2;
		case BIGGER_EQUAL:
			return 3;
		case BIGGER:
			return 4;
		case IS:
			return 5;
		case IS_NOT:
			return 6;
		default:
			return 7;
		}
	}
	
	public static class ConstraintComparator implements Comparator {
		private final QueryContext3 context;

		public ConstraintComparator(QueryContext3 context) {
			this.context = context;
		}
		
		/**
		 * Orders by operand value first; equal operands are then ordered by operator index, so
		 * SMALLER sorts before EQUAL on the same value. The same instance compares as 0 without
		 * touching the operands.
		 */
		public int compareConstraints(
				final Constraint expr1,
				final Constraint expr2) {
			if (expr1 == expr2) {
				return 0;
			}
			final int result = expr1.getRecord().getOperand().compare(
					expr2.getRecord().getOperand(), context);
			
			if (result == 0) {
				return expr1.operatorIndex() - expr2.operatorIndex();
			}
			
			return result;
		}
		
		@Override
		public int compare(Object x, Object y) {
			return compareConstraints((Constraint) x, (Constraint) y);
		}
	}
	
	public static class SecondOnly extends Both {
		public static Rule INSTANCE = new SecondOnly();
		
		protected SecondOnly() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first,
				final Constraint second) {
			return new Constraint[] { second };
		}
	}
	
	public static class FirstOnly extends Both {
		public static Rule INSTANCE = new FirstOnly();
		
		protected FirstOnly() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first,
				final Constraint second) {
			return new Constraint[] { first };
		}
	}
	
	/**
	 * Behaves exactly like Empty; it is a distinct instance so the IS row can be told apart from
	 * the IS column.
	 */
	public static class EmptyAlt extends Empty {
		public static Rule INSTANCE = new EmptyAlt();
		
		protected EmptyAlt() {
		}
	}
	
	public static class Empty extends Both {
		public static Rule INSTANCE = new Empty();
		
		protected Empty() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first,
				final Constraint second) {
			return new Constraint[0];
		}
	}
	
	public static class BothIfLessReversed extends BothIfLess {
		public static Rule INSTANCE = new BothIfLessReversed();
		
		protected BothIfLessReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class PickFirstIfLessReversed extends PickFirstIfLess {
		public static Rule INSTANCE = new PickFirstIfLessReversed();
		
		protected PickFirstIfLessReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class BothIfLessAltReversed extends BothIfLessAlt {
		public static Rule INSTANCE = new BothIfLessAltReversed();
		
		protected BothIfLessAltReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class FirstIfLessReversed extends FirstIfLess {
		public static Rule INSTANCE = new FirstIfLessReversed();
		
		protected FirstIfLessReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}

	public static class BothIfLess extends Both {
		public static Rule INSTANCE = new BothIfLess();
		
		protected BothIfLess() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) < 0 ?
					new Constraint[] {first, second} : new Constraint[0];
		}
	}
	
	public static class BothIfGreaterReversed extends BothIfGreater {
		public static Rule INSTANCE = new BothIfGreaterReversed();
		
		protected BothIfGreaterReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}

	public static class PickFirstIfGreaterReversed extends PickFirstIfGreater {
		public static Rule INSTANCE = new PickFirstIfGreaterReversed();
		
		protected PickFirstIfGreaterReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class FirstIfGreaterReversed extends FirstIfGreater {
		public static Rule INSTANCE = new FirstIfGreaterReversed();
		
		protected FirstIfGreaterReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}

	public static class PickFirstIfLess extends Both {
		public static Rule INSTANCE = new PickFirstIfLess();
		
		protected PickFirstIfLess() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			// Ties (cmp == 0) keep the second constraint, unlike PickFirstIfLessEqual, which keeps
			// the first.
			final int cmp = first.getRecord().compareWith(second.getRecord());
			
			return new Constraint[] { cmp < 0 ? first : second };
		}
	}
	
	public static class BothIfGreater extends Both {
		public static Rule INSTANCE = new BothIfGreater();
		
		protected BothIfGreater() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) > 0 ?
					new Constraint[] {first, second} : new Constraint[0];
		}
	}
	
	public static class EqualOrBothIfLessReversed extends EqualOrBothIfLess {
		public static Rule INSTANCE = new EqualOrBothIfLessReversed();
		
		protected EqualOrBothIfLessReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class FirstIfLessEqualReversed extends FirstIfLessEqual {
		public static Rule INSTANCE = new FirstIfLessEqualReversed();
		
		protected FirstIfLessEqualReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class BothIfLessAlt extends Both {
		public static Rule INSTANCE = new BothIfLessAlt();
		
		protected BothIfLessAlt() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) < 0 ?
					new Constraint[] {first, second} : new Constraint[0];
		}
	}
	
	public static class PickFirstIfGreater extends Both {
		public static Rule INSTANCE = new PickFirstIfGreater();
		
		protected PickFirstIfGreater() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) > 0 ?
					new Constraint[] { first } : new Constraint[] { second };
		}
	}
	
	public static class EqualOrBothIfLess extends Both {
		public static Rule INSTANCE = new EqualOrBothIfLess();
		
		protected EqualOrBothIfLess() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			// Equal values collapse into a new EQUAL constraint on the first record, marked as
			// ValuePropagation. Otherwise both are kept only when the first value is lower, and an
			// empty result means the pair contradicts.
			final int cmp = first.getRecord().compareWith(second.getRecord());
			
			if (cmp == 0) {
				final Constraint constraint = new Constraint(
						first.getRecord(), ComparisonOperator.EQUAL,
						PropagationMode.ValuePropagation);
				
				return new Constraint[] { constraint };
			} else {
				return cmp < 0 ? new Constraint[] {first, second} : new Constraint[0];
			}
		}
	}

	public static class FirstIfGreaterEqualReversed extends FirstIfGreaterEqual {
		public static Rule INSTANCE = new FirstIfGreaterEqualReversed();
		
		protected FirstIfGreaterEqualReversed() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return super.combine(second, first);
		}
	}
	
	public static class FirstIfLess extends Both {
		public static Rule INSTANCE = new FirstIfLess();
		
		protected FirstIfLess() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) < 0 ?
					new Constraint[] {first} : new Constraint[0];
		}
	}
	
	public static class FirstIfGreater extends Both {
		public static Rule INSTANCE = new FirstIfGreater();
		
		protected FirstIfGreater() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) > 0 ?
					new Constraint[] {first} : new Constraint[0];
		}
	}

	public static class FirstIfLessEqual extends Both {
		public static Rule INSTANCE = new FirstIfLessEqual();
		
		protected FirstIfLessEqual() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) <= 0 ?
					new Constraint[] {first} : new Constraint[0];
		}
	}

	public static class FirstIfGreaterEqual extends Both {
		public static Rule INSTANCE = new FirstIfGreaterEqual();
		
		protected FirstIfGreaterEqual() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) >= 0 ?
					new Constraint[] {first} : new Constraint[0];
		}
	}

	public static class PickFirstIfLessEqualCopy extends PickFirstIfLessEqual {
		public static Rule INSTANCE = new PickFirstIfLessEqualCopy();
		
		protected PickFirstIfLessEqualCopy() {
		}
	}
	
	public static class PickFirstIfGreaterEqualCopy extends PickFirstIfGreaterEqual {
		public static Rule INSTANCE = new PickFirstIfGreaterEqualCopy();
		
		protected PickFirstIfGreaterEqualCopy() {
		}
	}
	
	public static class PickFirstIfLessEqual extends Both {
		public static Rule INSTANCE = new PickFirstIfLessEqual();
		
		protected PickFirstIfLessEqual() {
		}
		
		@Override
		protected Constraint[] combine(
			final Constraint first, Constraint second) {
			final int cmp = first.getRecord().compareWith(second.getRecord());
			
			return new Constraint[] { cmp <= 0 ? first : second };
		}
	}
	
	public static class PickFirstIfGreaterEqual extends Both {
		public static Rule INSTANCE = new PickFirstIfGreaterEqual();
		
		protected PickFirstIfGreaterEqual() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			final int cmp = first.getRecord().compareWith(second.getRecord());
			
			return new Constraint[] { cmp >= 0 ? first : second };
		}
	}

	/**
	 * Used when both operators are EQUAL: the pair survives as one constraint only for equal
	 * values and is otherwise contradictory.
	 */
	public static class FirstIfEqual extends Rule {
		public static Rule INSTANCE = new FirstIfEqual();
		
		protected FirstIfEqual() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return first.getRecord().compareWith(second.getRecord()) == 0 ?
					new Constraint[] {first} : new Constraint[0];
		}
	}
	
	public static class Both extends Rule {
		public static Rule INSTANCE = new Both();
		
		protected Both() {
		}
		
		@Override
		protected Constraint[] combine(
				final Constraint first, Constraint second) {
			return new Constraint[] {first, second};
		}
	}
	
	/**
	 * A rule returns the constraints that survive merging two constraints: an empty array means
	 * the pair cannot both hold, one element means one subsumes the other, two means both are
	 * kept.
	 */
	public abstract static class Rule {
		protected Rule() {
		}
		
		public static Constraint[] apply(
				final Constraint first,
				final Constraint second,
				final int i,
				QueryContext3 context) throws Exception {
			// Integer.MIN_VALUE skips positioning and rule lookup entirely, so both constraints
			// come back unchanged in their original order.
			if (i == Integer.MIN_VALUE) {
				return new Constraint[] { first, second };
			}
			
			// Both records are positioned before the rule runs because every comparing rule reads
			// compareWith on the records, and that result depends on the applied position.
			first.getRecord().applyPosition(i, context);
			second.getRecord().applyPosition(i, context);
			
			// The first operator picks the row and the second the column; for example SMALLER (0)
			// against BIGGER (4) picks BothIfLessReversed, which keeps both only when the second
			// value is below the first.
			return rules[first.operatorIndex()][second.operatorIndex()].combine(first, second);
		}
		
		protected abstract Constraint[] combine(
				final Constraint first, final Constraint second);
	}
}
