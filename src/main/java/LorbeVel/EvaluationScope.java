package LorbeVel;

import java.util.Hashtable;

/**
 * The column map a predicate is evaluated in: each column node of the query mapped to the column
 * node it stands for in the query the predicate is pushed to.
 */
class EvaluationScope extends Hashtable<Expression3, Expression3>
{
}
