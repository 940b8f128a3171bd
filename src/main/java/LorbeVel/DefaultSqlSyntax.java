package LorbeVel;

public class DefaultSqlSyntax extends BaseSqlTransformer {

  static private final SqlDialect identifierQuoter = new SqlDialect("\"%s\"", "?", true, false, true, false, false);

  /**
   * Doubles every escape character in the pattern; the quote character is read but never used in
   * the loop.
   */
  @Override
  public String concatParts(String pattern, String quote, String escape) {
    if (StringUtils.isNullOrEmpty(pattern)) {
      return pattern;
    }
    // An empty quote or escape returns the pattern unchanged; a null one defaults both to the
    // double quote.
    if (quote != null && quote.length() == 0) {
      return pattern;
    }
    if (escape != null && escape.length() == 0) {
      return pattern;
    }
    if (null == quote || null == escape) {
      quote = "\"";
      escape = "\"";
    }
    char q = quote.charAt(0);
    char e = escape.charAt(0);
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == e) {
        buf.append(c); // duplicate the closing quote if present
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Adds a "PRIMARY KEY(a, b) ENABLED" clause when any column is a key; otherwise falls back to
   * the base class.
   */
  @Override
  public String printParameters(ColumnList<ColumnDefinition> columns) throws Exception {
    StringBuilder buf = new StringBuilder();
    for (ColumnDefinition col : columns) {
      if (col.primaryKey) {
        if (buf.length() > 0) {
          buf.append(", ");
        }
        buf.append(quoteIdentifier2(col.name));
      }
    }
    if (buf.length() > 0) {
      buf.insert(0, "PRIMARY KEY(");
      buf.append(")");
      buf.append(" ENABLED");
      return buf.toString();
    }
    return super.printParameters(columns);
  }

  private String quoteIdentifier2(String unquotedIdentifier) {
    // Doubles embedded double quotes before wrapping, so a"b becomes "a""b".
    return identifierQuoter.quote(concatParts(unquotedIdentifier, "\"", "\""));
  }
}
