package LorbeVel;

/**
 * A source of rows that a reader, a join or an aggregate reads from. Subclasses hold the rows (the
 * batch iterator over a cached result, or the placeholder that stands for one until the rows are
 * there); a plain RowSource has no rows of its own, and a reader opened over it is filled by the
 * operation that runs.
 */
class RowSource {
}
