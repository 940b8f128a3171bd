package LorbeVel;

/**
 * Kind of an entry in a query trace or explain plan; toString() gives the name written out (for
 * example as the "impact" of an operation).
 */
public enum TraceLevel {
    INFO,
    COMMENTS,
    ACTION,
    WARNING,
    SLICE
}
