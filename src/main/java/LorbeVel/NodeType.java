package LorbeVel;

/**
 * Kind of rewrite or check a query tree pass performs.
 */
public enum NodeType
{
    Criteria,
    CriteriaWithNot,
    CriteriaWithSubQuery,
    CriteriaInJoin,
    CombineCriteria,
    MinimizeCriteria,
    ContradictoryCriteria,
    PropagateJoinCriteria,
    SemiAntiJoinIN,
    ReplaceCaseWithNotIn,
    PredictTrue,
    FormulaAlias,
    AnonymousAlias,
    AnnotateTableName,
    RemoveCatalogColumnQualifier,
    ComparisonQuantifier,
    ImplicitCrossJoin,
    ImplicitNaturalJoin,
    ImplicitCommaJoin,
    ImplicitInnerJoin,
    DistinctFrom
}
