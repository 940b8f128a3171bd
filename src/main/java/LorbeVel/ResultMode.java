package LorbeVel;

/** How results are returned. */
public enum ResultMode { NONE, COUNTONLY, INLINE, INLINE_SINGLE_ROW }
