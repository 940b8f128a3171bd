package LorbeVel;

import java.util.List;

class JoinPairRule extends AbstractPredicateEvaluator
{

    JoinPairRule(WhereClause conditions, TableName target, EvaluationScope options, QueryContext3 context, boolean isFirst, boolean isConstant)
    {
        super(conditions, target, options, context, isFirst, isConstant);
    }

    @Override
    protected boolean matchesNode(Clause criteria, boolean outer)
    {
        return true;
    }

    @Override
    protected ExpressionSet evaluate(Clause source, Clause target, boolean outer, boolean isFirst2)
        throws Exception
    {
        ProcessListener listener = this.pushdown.getEnvironment();
        InSubqueryCriteria l = (InSubqueryCriteria)source;
        InSubqueryCriteria r = (InSubqueryCriteria)target;

        // In constant mode, arguments are set only when the left side has exactly one target, and
        // the list only when the right side is not empty.
        if (this.isConstant)
        {
            List lTarg = l.getTargets(listener, false);
            if ((lTarg != null) && (lTarg.size() == 1))
            {
                setArgs((Expression3[])lTarg.get(0));
                List rTarg = r.getTargets(listener, false);
                if ((rTarg != null) && (!rTarg.isEmpty()))
                {
                    setArgsList(rTarg);
                }
            }
        }

        Object o = this.pushdown.resolve(this.options.getSchemaInfo());

        if ((o instanceof JoinRelation))
        {
            JoinRelation rel = (JoinRelation)o;
            if (rel.isSupported())
            {
        
                List lValues = l.getTargetValues(listener, false);
                // A join set is built only for a single left value and a non-empty right value
                // list.
                if ((lValues != null) && (lValues.size() == 1))
                {
                   
                    List rValues = r.getTargetValues(listener, false);
                    if ((rValues != null) && (!rValues.isEmpty()))
                    {
                        
                        ExpressionSet fDs = this.context.buildInSet((Expression) this.target, rel, (Expression2[])lValues.get(0), getArgs(), rValues, getArgsList(), isFirst2, getCachedResult(), this.options);
                        if (fDs != null)
                        {
                            return fDs;
                        }

                    }

                }

                // When no join set can be built for a supported relation, the result is marked
                // false and the stored arguments are cleared.
                setResultFalse();
                setArgs((Expression3[])null);
                setArgsList((List)null);
            }
        }
        return null;
    }
}
