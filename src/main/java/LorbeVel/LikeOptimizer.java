package LorbeVel;

/**
 * Failures of the rule are logged at level 2 and swallowed, so the statement still reaches the
 * next rewriter unchanged or partly rewritten.
 */
final class LikeOptimizer extends QueryRewriter {

    public LikeOptimizer(QueryRewriter decorated) {
        super(decorated);
    }

    @Override
    public ExprParser rewrite(ExprParser stmt) {
        try {
            LikeToEqualRule optRule = new LikeToEqualRule();
            optRule.processStatement(stmt);
        } catch (Exception e) {
            if (logger != null) {
                logger.log(2, logSource, StringUtils.errorMessage(e));
            }
        }

        // The chain ends here when no further rewriter was given.
        return next != null ? next.rewrite(stmt) : stmt;
    }

    // a LIKE (word) --> a EQUALS (word)
    // a LIKE (\%) -> a = '%'
    class LikeToEqualRule extends SqlTreeTransformer {
        @Override
        protected Condition rewriteCondition(Condition cond) throws Exception {
            // Non-comparison conditions are handed to the base transformer, which may walk into
            // nested conditions.
            if (!(cond instanceof ComparisonPredicate))
                return super.rewriteCondition(cond);

            ComparisonPredicate predicate = (ComparisonPredicate) cond;
            if (ComparisonOperator.LIKE != predicate.getOperator())
                return cond;

            // we can only handle literals, for now
            String text = null;
            char escapeChar = '\\';
            // Only an UPPER call on a constant, or a plain constant, is handled; the UPPER case
            // upper-cases the literal and keeps the default backslash escape.
            if (predicate.getRight() instanceof FunctionExpression
                    && StringUtils.equalsIgnoreCase("UPPER", ((FunctionExpression) predicate.getRight()).getName()) &&
                    ((FunctionExpression) predicate.getRight()).getArguments().get(0) .isConstant()) {
                text = StringUtils.toUpperCase(((FunctionExpression) predicate
                        .getRight()).getArguments().get(0).getValue().asString(""));
            } else if (predicate.getRight().isConstant()) {
                text = predicate.getRight().getValue().asString("");
                if (predicate.getEscape() != null) {
                    // An explicit ESCAPE clause replaces the default backslash with its first
                    // character.
                    escapeChar = predicate.getEscape().getValue().asString((String) null).charAt(0);
                }
            } else {
                return cond;
            }
            StringBuilder boundPattern = new StringBuilder();

            String unpretendedChars = "%[]_";
            boolean containsPerncent = false;

            // The escaped character is copied literally; copying stops at the first unescaped %,
            // [, ] or _, and then the LIKE is kept.
            for (int i = 0; i < text.length(); i++) {
                char cr = text.charAt(i);
                if (cr == escapeChar) {
                    i++;
                    cr = text.charAt(i);
                    boundPattern.append(cr);
                } else {
                    boundPattern.append(cr);
                    if (unpretendedChars.indexOf(cr) != -1) {
                        containsPerncent = true;
                        break;
                    }
                }
            }

            if (containsPerncent == false) {
                Expression2 fex = predicate.getRight();
                // Only a column on the right gets its value replaced by the unescaped pattern;
                // a function whose literal holds escapes keeps the LIKE, other expressions are
                // reused as they are.
                if (fex instanceof ColumnExpression) {
                    SqlValue colSpec = fex.getValue();
                    colSpec = withPattern(colSpec, boundPattern.toString());
                    fex = new ColumnExpression(colSpec);
                } else if (fex instanceof FunctionExpression && !boundPattern.toString().equals(text)) {
                    return cond;
                }
                // With no wildcard, LIKE becomes EQUAL; for 'ab\%c' the bound pattern is "ab%c".
                predicate = new ComparisonPredicate(predicate.getLeft(), ComparisonOperator.EQUAL, predicate.getQuantifier(), fex, predicate.getEscape());

                return predicate;
            } // else containsPerncent == true
            return cond;
        } // rewriteCondition

        private SqlValue withPattern(
                SqlValue value, String pattern) {
            return new SqlValue(value.getType(),
                    pattern, value.getOptions());
        }
    } // LikeToEqualRule
}
