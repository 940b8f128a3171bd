package LorbeVel;

/**
 * Determines whether two conditions contradict each other, in which case it
 * makes no sense to execute the command.
 */

public class ContradictionChecker extends ValueComparer {

    /**
     * NOT_APPLICABLE means the null checks could not decide, so compare goes on to the range and
     * list checks.
     */
    enum Verdict {
        CONTRADICTORY,
        NOT_CONTRADICTORY,
        NOT_APPLICABLE
    }

    public ContradictionChecker() {
        this.booleanCompare = true;
        this.numericCompare = true;
        this.binaryCompare = true;
    }

    /**
     * Checks whether the condition compares against usable constants: a
     * non-null constant for value comparisons, or a list of non-null constants
     * for IN and NOT IN.
     */

    public boolean isNullOnlyCondition(ComparisonPredicate condition) {

        // The constant being checked is always the right operand; the left operand is never looked
        // at here.
        Expression2 lhs = condition.getRightOperand();

        ComparisonOperator mode = condition.getOperator();

        if (lhs instanceof ColumnExpression) {

            // only constants qualify
            if (!lhs.isConstant())
                return false;

            // For IS, IS NOT and the DISTINCT FROM forms a null constant still qualifies, so only
            // value comparisons go on to the null test.
            if (!isValueComparison(mode))
                return true;

            // a null constant does not qualify for a value comparison
            return !lhs.getValue().isNull();
        }

        // A list qualifies only under IN or NOT IN, and only when every item is a non-null
        // constant.
        if (lhs instanceof CompositeTask) {

            if (mode != ComparisonOperator.IN && mode != ComparisonOperator.NOT_IN)
                return false;

            Expression2[] items = ((CompositeTask) lhs).getSteps();

            // identify an empty List

            if (items == null || items.length <= 0)
                return false;

            for (Expression2 item : items) {

                if (!(item instanceof ColumnExpression))
                    return false;

                // only constants qualify
                if (!item.isConstant())
                    return false;

                // null constants do not qualify

                if (item.getValue().isNull())
                    return false;
            }
            return true;
        }

        // Any other kind of operand does not qualify.
        return false;
    }


    // Returns true if the conditions cancel each other out

    @Override
	public boolean compare(ComparisonPredicate condition1, ComparisonPredicate condition2, int supposition, BoolOp ifEqual) {

        // Only the right operands are compared; both conditions are assumed to test the same left
        // side.
        ComparisonOperator mode1 = condition1.getOperator();
        ComparisonOperator mode2 = condition2.getOperator();

        Expression2 lhs = condition1.getRightOperand();
        Expression2 rhs = condition2.getRightOperand();

        // try the simple checks first

        Verdict verdict = checkContradiction(mode1, lhs, mode2, rhs);

        // A definite verdict from the null checks settles the result before any list or range
        // checks run.
        if (verdict == Verdict.CONTRADICTORY)
            return true;
        if (verdict == Verdict.NOT_CONTRADICTORY)
            return false;

        // we will only examine basic comparisons against values

        if (isNotComparison(mode1) || isNotComparison(mode2))
            return false;

        // check if this is a List comparison

        if (lhs instanceof CompositeTask)
            return inListContradicts(mode1, (CompositeTask) lhs, mode2, rhs);
        else if (rhs instanceof CompositeTask)
            return inListContradicts(mode2, (CompositeTask) rhs, mode1, lhs);

        // now to the more complicated tests - compare the values and check
        // whether the two ranges contradict each other

        ComparisonResult range = compareValues(lhs, rhs, -99);

        // if the initial comparison  between the expressions could not be completed
        // then we cannot complete the overall one and we should return false.

        if (range == ComparisonResult.NOT_COMPARABLE)
            return false;

        // Example: x > 5 against x < 3 gives range GREATER (5 versus 3), and BIGGER with SMALLER
        // on GREATER is a contradiction.
        return impliesRelation(mode1, mode2, range);
    }

    /**
     * True for operators this checker does not reason about; compare then reports no
     * contradiction.
     */
    private boolean isNotComparison(ComparisonOperator mode) {

        // LIKE, CONTAINS and all other operators are not examined

        switch (mode) {
        case EQUAL:
        case BIGGER:
        case BIGGER_EQUAL:
        case SMALLER:
        case SMALLER_EQUAL:
        case NOT_EQUAL:
        case IN:
        case NOT_IN:
        case IS:
        case IS_NOT:
        case NOT_DISTINCT_FROM:
        case DISTINCT_FROM:
            return false;
        default:
            return true;
        }
    }


    /**
     * Strings and mixed types get -99 so they are not compared by value here; only matching
     * non-string types reach the base comparison.
     */
    @Override
	public int inferType(Value lhs, Value rhs) {
        ValueType lhsType = lhs.getValueType();
        if (lhsType == ValueType.STRING)
            return -99;
        ValueType rhsType = rhs.getValueType();
        if (rhsType == ValueType.STRING)
            return -99;

        if (lhsType != rhsType)
            return -99;

        return super.inferType(lhs, rhs);
    }

    /**
     * Recognises a DISTINCT FROM comparison of a column reference with the
     * same column, each operand keyed by table alias (or full path for
     * unaliased columns) plus column name.
     */
    public boolean isDuplicateLookup(ComparisonPredicate condition) {

        // Only DISTINCT FROM with a plain column reference on both sides is recognised.
        if (condition.getOperator() != ComparisonOperator.DISTINCT_FROM)
            return false;

        Expression2 lhs = condition.getLeftOperand();
        if (!(lhs instanceof ColumnRef))
            return false;

        Expression2 rhs = condition.getRightOperand();
        if (!(rhs instanceof ColumnRef))
            return false;

        return lookupKey((ColumnRef) lhs).equals(lookupKey((ColumnRef) rhs));
    }

    /**
     * Key parts are joined by a NUL character so that names containing ordinary separators cannot
     * collide, e.g. alias "t" with column "a" gives "t\0a".
     */
    public String lookupKey(ColumnRef ref) {

        Expression table = ref.getTable();

        StringBuilder result = new StringBuilder();

        // an aliased table is keyed by its alias, an unaliased one by its full path
        if (table != null && table.hasDistinctAlias())
            result.append(table.getAlias()).append('\0');
        else if (table != null)
            result.append(StringUtils.join("\0", table.getParts(), "")).append('\0');

        // A missing column name adds nothing, so a null name never causes an error here.
        result.append(TextUtil.valueOrDefault(ref.getColumnName(), ""));

        return TextUtil.normalize(result.toString());
    }


    /**
     * Each side gets a turn as the null-test side, because the null checks only look at the first
     * operator passed in.
     */
    private Verdict checkContradiction(ComparisonOperator mode1, Expression2 lhs, ComparisonOperator mode2, Expression2 rhs) {

        // for contradictory results we want to try both sides and see

        // check lhs first
        Verdict result = singleSideVerdict(mode1, lhs, mode2, rhs);

        if (result == Verdict.CONTRADICTORY)
            return Verdict.CONTRADICTORY;
        else if (result == Verdict.NOT_CONTRADICTORY)
            return Verdict.NOT_CONTRADICTORY;

        // check rhs then
        result = singleSideVerdict(mode2, rhs, mode1, lhs);

        if (result == Verdict.CONTRADICTORY)
            return Verdict.CONTRADICTORY;
        else if (result == Verdict.NOT_CONTRADICTORY)
            return Verdict.NOT_CONTRADICTORY;

        return Verdict.NOT_APPLICABLE;
    }

    /**
     * Decides only when the first condition tests against a null constant; otherwise
     * NOT_APPLICABLE.
     */
    private Verdict singleSideVerdict(ComparisonOperator mode1, Expression2 lhs, ComparisonOperator mode2, Expression2 rhs) {

        // IS NULL

        if (mode1 == ComparisonOperator.IS || mode1 == ComparisonOperator.NOT_DISTINCT_FROM) {

            Value nullCheck = lhs.getValue();

            if (nullCheck.isNull()) {

                // the other side is a null constant as well

                if (rhs instanceof ColumnExpression) {

                    nullCheck = rhs.getValue();

                    if (nullCheck.isNull()) {
                        // Both sides test the same null: IS NULL against IS NOT NULL contradicts,
                        // and any other pairing does not.
                        if (mode2 == ComparisonOperator.IS_NOT || mode2 == ComparisonOperator.DISTINCT_FROM)
                            return Verdict.CONTRADICTORY;

                        return Verdict.NOT_CONTRADICTORY;
                    }
                }

                // for anything else we assume if the other condition is
                // positive there is a contradiction

                if (isValueComparison(mode2) || mode2 == ComparisonOperator.IS || mode2 == ComparisonOperator.NOT_DISTINCT_FROM)
                    return Verdict.CONTRADICTORY;

                // IS NOT NULL and other negative forms can hold together with IS NULL only where
                // the null check above did not catch them.
                return Verdict.NOT_CONTRADICTORY;
            }
        }

        // IS NOT NULL : contradicts only an IS NULL on the other side

        if (mode1 == ComparisonOperator.IS_NOT || mode1 == ComparisonOperator.DISTINCT_FROM) {
            // IS NOT NULL with a null constant contradicts only IS NULL on the other side.
            Value nullCheck = lhs.getValue();

            if (nullCheck.isNull()) {

                if ((mode2 == ComparisonOperator.IS || mode2 == ComparisonOperator.NOT_DISTINCT_FROM) && rhs.getValue().isNull())
                    return Verdict.CONTRADICTORY;

                return Verdict.NOT_CONTRADICTORY;
            }
        }

        return Verdict.NOT_APPLICABLE;
    }

    /**
     * Unlike isNotComparison, this also counts LIKE and CONTAINS, and leaves out the IS and
     * DISTINCT forms.
     */
    private boolean isValueComparison(ComparisonOperator mode) {
        switch (mode) {
            case CONTAINS:
            case LIKE:
            case EQUAL:
            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
            case NOT_EQUAL:
            case IN:
            case NOT_IN:
                return true;
            default:
                return false;
        }
    }

    /**
     * other is cast to ColumnExpression when it is not a list; a different operand type would
     * throw ClassCastException.
     */
    private boolean inListContradicts(ComparisonOperator listmode, CompositeTask list, ComparisonOperator othermode, Expression2 other) {

        if (other instanceof CompositeTask) {

            if (listmode == ComparisonOperator.IN) {

                // two IN lists contradict when they share no value

                if (othermode == ComparisonOperator.IN)
                    return listsDisjoint(list, (CompositeTask) other);

                // otherwise every value of the IN list has to appear in the
                // other list

                return listContainsAll((CompositeTask) other, list);
            }

            // the same check with the roles of the two lists swapped

            if (othermode == ComparisonOperator.IN)
                return listContainsAll(list, (CompositeTask) other);

            // NOT IN against NOT IN never contradicts, since both can exclude the same value.
            return false;
        }

        // List against a single value

        if (listmode == ComparisonOperator.IN)
            return matchesScalar(true, list, ComparisonOperator.EQUAL, (ColumnExpression) other, othermode);
        else
            return matchesScalar(false, list, ComparisonOperator.NOT_EQUAL, (ColumnExpression) other, othermode);
    }


    /**
     * Assumes getItems is non-null; an empty list gives an empty array.
     */
    private Value[] toSubjects(CompositeTask list) {
        Expression2[] expressions = list.getSteps();
        Value[] subjects = new Value[expressions.length];
        for (int i = 0; i < expressions.length; i++)
            subjects[i] = expressions[i].getValue();
        return subjects;
    }

    /**
     * A value that cannot be compared counts as a possible match, so the lists are treated as
     * overlapping and no contradiction is reported.
     */
    private boolean listsDisjoint(CompositeTask list1, CompositeTask list2) {

        Value[] subjects1 = toSubjects(list1);
        Value[] subjects2 = toSubjects(list2);

        for (Value subject1 : subjects1) {
            for (Value subject2 : subjects2) {

                ComparisonResult range = compareRawValues(subject1, subject2, -99);

                // Example: (1,2) against (3,4) never compares EQUAL, so the lists are disjoint;
                // adding 3 to the first list makes them overlap.
                if (range == ComparisonResult.EQUAL || range == ComparisonResult.NOT_COMPARABLE)
                    return false;
            }
        }

        return true;
    }

    /**
     * True when every value of list2 equals some value of list1; an empty list2 gives true.
     */
    private boolean listContainsAll(CompositeTask list1, CompositeTask list2) {
        Value[] subjects1 = toSubjects(list1);
        Value[] subjects2 = toSubjects(list2);

        for (Value subject2 : subjects2) {
            boolean matched = false;
            for (Value subject : subjects1) {
                if (compareRawValues(subject, subject2, -99) == ComparisonResult.EQUAL) {
                    matched = true;
                    break;
                }
            }
            if (!matched)
                return false;
        }

        return true;
    }


    /**
     * With orcondition (IN), an empty list returns true; for NOT IN it returns false.
     */
    private boolean matchesScalar(boolean orcondition, CompositeTask list, ComparisonOperator calcmode, ColumnExpression literal, ComparisonOperator comparemode) {

        Value[] subjects = toSubjects(list);
        Value subject1 = literal.getValue();

        for (Value subject2 : subjects) {

            // The list value is compared first and the literal second, so range is relative to the
            // list value.
            ComparisonResult range = compareRawValues(subject2, subject1, -99);

            // a value that cannot be compared rules out a contradiction for IN
            // and is skipped for NOT IN

            if (range == ComparisonResult.NOT_COMPARABLE) {
                // For NOT IN such a value is skipped, so it cannot by itself produce a
                // contradiction.
                if (orcondition)
                    return false;

                continue;
            }

            // for IN every value has to contradict, for NOT IN one
            // contradicting value is enough

            boolean positive = impliesRelation(calcmode, comparemode, range);

            if (orcondition) {
                if (!positive)
                    return false;
            } else if (positive)
                return true;
        }

        // for IN all values contradicted -> true, for NOT IN none did -> false,
        // both follow from orcondition

        return orcondition;
    }

    // Checks whether the two operators contradict each other for the given
    // relation between the compared values, trying both orientations.

    private boolean impliesRelation(ComparisonOperator mode1, ComparisonOperator cond2, ComparisonResult relationCondition) {

        // Example: EQUAL against BIGGER with range GREATER fails one way, but swapped to BIGGER
        // against EQUAL with LESS it succeeds through the BIGGER case.
        if (relationImplies(mode1, cond2, relationCondition))
            return true;

        // Retry with the operands swapped a < b has the same truth set as b > a

        if (relationCondition == ComparisonResult.GREATER)
            relationCondition = ComparisonResult.LESS;
        else if (relationCondition == ComparisonResult.LESS)
            relationCondition = ComparisonResult.GREATER;

        // Only GREATER and LESS are flipped; EQUAL and other results stay the same in the swapped
        // call.
        return relationImplies(cond2, mode1, relationCondition);

    }

    // One orientation of impliesRelation

    private boolean relationImplies(ComparisonOperator mode1, ComparisonOperator mode2, ComparisonResult range) {

        // Only EQUAL-like, BIGGER and BIGGER_EQUAL are handled as the first operator; SMALLER
        // forms are covered by the swapped call in impliesRelation.
        switch (mode1) {
        case EQUAL:
        case IS:
        case NOT_DISTINCT_FROM:
            switch (mode2) {
            case EQUAL:
            case IS:
            case NOT_DISTINCT_FROM:
                // Two equality tests contradict unless the constants are equal, e.g. x = 1 and x =
                // 2.
                return range != ComparisonResult.EQUAL;

            case NOT_EQUAL:
            case IS_NOT:
            case DISTINCT_FROM:
                return range == ComparisonResult.EQUAL;

            case BIGGER:
                // range compares this condition's constant with the other's: x = 3 and x > 5 give
                // LESS, which contradicts.
                return range == ComparisonResult.LESS || range == ComparisonResult.EQUAL;
            case BIGGER_EQUAL:
                return range == ComparisonResult.LESS;

            case SMALLER:
                return range == ComparisonResult.GREATER || range == ComparisonResult.EQUAL;
            case SMALLER_EQUAL:
                return range == ComparisonResult.GREATER;

            default:
                return false;
            }

        case BIGGER:
            switch (mode2) {
            case SMALLER:
            case SMALLER_EQUAL:
                // x > 5 and x < 5 give EQUAL; x > 5 and x <= 3 give GREATER; both leave no value.
                return range == ComparisonResult.GREATER || range == ComparisonResult.EQUAL;
            default:
                return false;
            }

        case BIGGER_EQUAL:
            switch (mode2) {
            case SMALLER:
                return range == ComparisonResult.GREATER || range == ComparisonResult.EQUAL;
            case SMALLER_EQUAL:
                // x >= 5 and x <= 5 leave 5, so only GREATER contradicts.
                return range == ComparisonResult.GREATER;
            default:
                return false;
            }
        }

        return false;
    }

}
