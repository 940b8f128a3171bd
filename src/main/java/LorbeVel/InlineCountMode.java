package LorbeVel;

/**
 * How an OData query asks for the row count: not at all, inline with the rows
 * ($inlinecount=allpages / $count=true), inline as one count row, or only the count ($count).
 * Passed between statements in the "count" property as the value text (none, inline,
 * inlinesinglerow, countonly).
 */
enum InlineCountMode {
  NONE("none"),
  INLINE("inline"),
  INLINE_SINGLE_ROW("inlinesinglerow"),
  COUNTONLY("countonly");

  private final String value;

  InlineCountMode(String value) {
    this.value = value;
  }

  /** The text the "count" property holds for this mode. */
  String getValue() {
    return value;
  }

  /** The mode a "count" property value names; NONE for an empty or unknown value. */
  static InlineCountMode parse(String value) {
    if (value != null) {
      String v = value.trim();
      for (InlineCountMode m : values()) {
        if (m.value.equalsIgnoreCase(v) || m.name().equalsIgnoreCase(v)) {
          return m;
        }
      }
    }
    return NONE;
  }
}
