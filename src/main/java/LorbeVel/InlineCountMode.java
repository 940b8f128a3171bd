package LorbeVel;

/**
 * How an OData query asks for the row count: not at all, inline with the rows
 * ($inlinecount=allpages / $count=true), inline as one count row, or only the count ($count).
 */
enum InlineCountMode {
  NONE,
  INLINE,
  INLINE_SINGLE_ROW,
  COUNTONLY
}
