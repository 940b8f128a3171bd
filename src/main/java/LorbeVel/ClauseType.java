package LorbeVel;

/**
 * Part of a query an expression belongs to.
 */
public enum ClauseType
{
    None,
    NONE,
    COLUMNS,
    SelectListItem,
    NoTableSelectListItem,
    Where,
    CRITERIA,
    Join,
    Grouping,
    GROUPBY,
    Having,
    HAVING,
    OrderBy,
    ORDERBY,
    Limit,
    LIMIT,
    Offset,
    OFFSET,
    SubSelect,
    NESTED_QUERY,
    Full,
    Union,
    WITH,
    VALUES,
    TABLE
}
