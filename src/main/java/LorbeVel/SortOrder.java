package LorbeVel;

/**
 * Sort direction.
 */
public enum SortOrder {
    Asc,
    Desc
}
