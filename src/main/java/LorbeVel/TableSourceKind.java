package LorbeVel;

/**
 * Kinds of table source. The constant order defines ordinal(), so reordering changes any stored
 * ordinal values.
 */
public enum TableSourceKind {
   NestedJoin, NestedQuery, SimpleTable, JoinPart, CrossApply, Pivot, TVF;
}
