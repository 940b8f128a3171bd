package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an EXPLAIN statement for query analysis.
 *
 * <p>Wraps a full SELECT query and provides parsing support for various
 * EXPLAIN output formats (XML, JSON, text, HTML) and ANALYZE mode.
 *
 * <p>Example usage:
 * <pre>
 * EXPLAIN SELECT * FROM Customers
 * EXPLAIN (FORMAT=XML) SELECT * FROM Customers
 * EXPLAIN (ANALYZE, FORMAT=JSON) SELECT * FROM Orders
 * </pre>
 */
public class ExplainStatement extends Node {

  // The wrapped SELECT query
  private ExprParser query;

  // ANALYZE option - execute query and collect actual statistics
  private boolean analyze;

  // Options given in the statement
  private Hashtable<String, String> options = new Hashtable<String, String>();

  /**
   * Creates an EXPLAIN statement by parsing tokens from the tokenizer.
   *
   * <p>Supports both paren-less and parenthesized formats:
   * <ul>
   *   <li>EXPLAIN SELECT ...</li>
   *   <li>EXPLAIN (FORMAT=XML) SELECT ...</li>
   *   <li>EXPLAIN (ANALYZE) SELECT ...</li>
   *   <li>EXPLAIN (ANALYZE, FORMAT=JSON) SELECT ...</li>
   * </ul>
   *
   * @param tk The tokenizer positioned at the EXPLAIN keyword
   */
  public ExplainStatement(Tokenizer tk, BaseSqlTransformer context) throws Exception {
    super(context);

    // Consume the EXPLAIN keyword.
    ColumnSet token = tk.getFirstItem();

    // Initalize Explain statement fields.
    analyze = false;

    // Determine which format we're working with
    token = tk.getNextItem();
    // An option list opens only with an unquoted "(" token; a quoted one starts the query instead.
    boolean expectCloseParen = !token.isEnd() && !token.quoted && token.matches("(");

    if (expectCloseParen) {
      // Consume the opening parenthesis
      tk.getFirstItem();
    }

    // Parse option list
    parseOptions(tk, expectCloseParen);

    // If we expect a closing parenthesis, make sure we see it.
    if (expectCloseParen) {
      // Requires the closing ")" after the options.
      tk.setPath(")");
    }

    // Store raw SQL text in query, avoiding expansion of keywords
    int startPos = tk.getCount();

    // Scan the query text to save original format.
    while(!tk.isOpen()) {
      token = tk.getNextItem();
      if (token.isEnd()) {
        break;
      }
      else {
        tk.getFirstItem();
      }
    }

    // Only whitespace gives an error here, e.g. "EXPLAIN ;" has no query.
    String sql = tk.getPath().substring(startPos, tk.getCount());
    if (sql == null || sql.trim().length() == 0) {
      throw tk.getError("EXPLAIN statement requires query to explain");
    }

    query = ExprParser.parse(sql, context);

    // Collect any remaining comments:
    //  - Line comments: --
    //  - Line comments: //
    //  - Block comments: /* */
    //
    parseLeadingComments(tk);
  }

  /**
   * Collects the comments that follow the current tokenizer position.
   */
  private void parseLeadingComments(Tokenizer tk) throws Exception
  {
    String stream = tk.getPath();
    int position = tk.getCount();

    int length = stream.length();

    // Comments found are added to getNames()
    while (position < length)
    {
      // ... skip any preceding whitespace
      while (position < length && Character.isWhitespace(stream.charAt(position)))
      {
        position++;
      }

      // Exit parsing of comments, if character pair is out of bounds of the stream.
      if (position + 1 >= length) break;

      // Look at the next two characters to decide on the comment style
      char first = stream.charAt(position);
      char last = stream.charAt(position + 1);

      boolean inlineComment = ((first == '-' && last == '-') || (first == '/' && last == '/'));
      boolean multiLineComment = (first == '/' && last == '*');

      if (inlineComment)
      {
        int end = -1;

        int startIndex = position + 2;  // -- preceding the comment

        // A line comment ends just before its CR or LF, or at the end of the input.
        for (end = startIndex; end < length; end++)
        {
          char c = stream.charAt(end);

          // Stop at the first carriage return or line feed
          if (c == '\r' || c == '\n')
          {
            break;
          }
        }

        // The saved text leaves out the "--" or "//" marker.
        getNames().add(stream.substring(startIndex, end));
        position = end;

        continue;
      }
      else if (multiLineComment)
      {
        int end = stream.indexOf("*/", position+2);  // /* preceding the comment

        // An unclosed block comment is an error rather than being read to the end.
        if (end < 0) throw tk.getError("Expected end of comment");

        getNames().add(stream.substring(position+2, end));
        position = end + 2;

        continue;
      }
      else
      {
        break;
      }
    }

    // Moves the tokenizer past every comment that was read.
    tk.setIndex(position);
  }

  /**
   * Parses EXPLAIN option list.
   *
   * @param tk The tokenizer
   * @param inParentheses True if options are in parentheses
   * @throws Exception if parsing fails
   */
  private void parseOptions(Tokenizer tk, boolean inParentheses) throws Exception {
    while (true) {
      ColumnSet token = tk.getNextItem();

      // Running out of input ends the options in both modes; a missing ")" is then caught by the
      // setPath check.
      if (token.isEnd()) {
        // End of input ends the option list
        if (inParentheses) {
          return;
        } else {
          return;
        }
      }

      // Check for closing parenthesis (only if in parentheses mode)
      if (inParentheses && token.matches(")")) {
        // The ")" is left for the caller to consume.
        break;
      }

      // Skip commas
      if (token.matches(",")) {
        tk.getFirstItem();
        continue;
      }

      // Quoted tokens are not options
      if (token.quoted) {
        // Without parentheses, a quoted token means the query has started.
        if (inParentheses) {
          throw tk.getError("Unknown EXPLAIN option: " + token.text);
        } else {
          // Not a valid option, end of options
          return;
        }
      }

      String option = token.text;

      // ANALYZE, FORMAT, FileName and EmulatedRowCount are built-in, otherwise some unknown option.
      if ("ANALYZE".equalsIgnoreCase(option)) {
        if (analyze) {
          throw tk.getError("Duplicate EXPLAIN option: ANALYZE");
        }

        tk.getFirstItem();
        analyze = true;
      }
      else if ("FORMAT".equalsIgnoreCase(option)) {
        if (getOption("FORMAT") != null) {
          throw tk.getError("Duplicate EXPLAIN option: FORMAT");
        }

        parseFormatOption(tk);
      }
      else if ("FileName".equalsIgnoreCase(option) || "EmulatedRowCount".equalsIgnoreCase(option)) {
        if (getOption(option) != null) {
          throw tk.getError("Duplicate EXPLAIN option: " + option);
        }

        parseValueOption(tk, option);
      }
      else if (!parseCustomOption(tk, option)) {
        if (inParentheses) {
          throw tk.getError("Unknown EXPLAIN option: " + option);
        }
        else {
          // Not a parenthesized option list, so stop at the first unknown option
          break;
        }
      }
    }
  }

  /**
   * Subclasses may add custom option parsing.
   *
   * @param tk the parsing utility token stream
   * @param name the name of the explain option
   *
   * @return true if the option has been parsed, false if the option is not known
   *
   * @throws Exception if a parsing error is encountered
   */
  protected boolean parseCustomOption(Tokenizer tk, String name) throws Exception
  {
    // By default no custom options are known, so unknown names are handled by parseOptions.
    return false;
  }

  /**
   * Parses FORMAT option which requires format value (xml/json/text/html).
   */
  private void parseFormatOption(Tokenizer tk) throws Exception {
    // Consume FORMAT token
    tk.getFirstItem();

    // Expect '=' followed by the format value
    tk.setPath("=");

    ColumnSet formatToken = tk.getFirstItem();
    if (formatToken.isEnd()) {
      throw tk.getError("FORMAT requires a format type (xml or json)");
    }

    // The value is saved in lower case, so output and compares use "xml", "json", "text" or
    // "html".
    String formatValue = formatToken.text.toLowerCase();
    if (!"json".equals(formatValue) && !"xml".equals(formatValue)
        && !"text".equals(formatValue) && !"html".equals(formatValue)) {
      throw tk.getError("Unknown EXPLAIN format: " + formatToken.text +
          ". Supported formats: xml, json, text, html");
    }

    options.put("FORMAT", formatValue);
  }

  private void parseValueOption(Tokenizer tk, String optionName) throws Exception {
    // Consumes the option name before "=" is required.
    ColumnSet token = tk.getFirstItem();

    // Expect '=' followed by the option value
    tk.setPath("=");

    token = tk.getFirstItem();
    if (token.isEnd()) {
      throw tk.getError("Expected value after '=' in EXPLAIN option '" + optionName + "'");
    }

    // The raw token text is saved without checks under the name as typed.
    options.put(optionName, token.text);
  }

  /**
   * Private constructor for cloning.
   */
  private ExplainStatement(BaseSqlTransformer context) {
    super(context);
  }

  /**
   * Returns the SELECT query that Explain statement is wrapping.
   */
  public ExprParser getQuery() {
    return query;
  }

  /**
   * Returns the EXPLAIN FORMAT option, or "text" as default value if no option present.
   */
  public String getFormat() {
    String fmt = getOption("FORMAT");

    return (fmt != null ? fmt : "text");
  }

  /**
   * Returns the ANALYZE flag.
   */
  public boolean isAnalyze() {
    return analyze;
  }

  /**
   * Returns the option value of the provided name using case-insensitive search.
   *
   * @param option the name of the option
   * @return the option value or null if no such option is present
   */
  public String getOption(String option)
  {
    if (options == null || option == null)
    {
      return null;
    }

    // User-specified options may not match the case expected
    String optionValue = options.get(option);
    if (optionValue != null)
    {
      return optionValue;  // Option found
    }
    else
    {
      // Try matching using case-insensitive search
      Enumeration<String> e = options.keys();
      while (e.hasMoreElements()) {
        String k = e.nextElement().toString();
        if (option.equalsIgnoreCase(k))
        {
          return options.get(k);
        }
      }
    }

    // Option not present
    return null;
  }

  /**
   * Returns a Hashtable of the configured options.
   *
   * @return the options hashtable. This is the internal table of this object,
   * so callers must be careful when modifying it
   */
  public Hashtable<String,String> getOptions() {
    // This is the live table: changes affect this statement directly.
    return options;
  }

  @Override
  public void execute(NodeVisitor2 visitor) throws Exception {
  }

  @Override
  public Object clone() {
    ExplainStatement clone = new ExplainStatement(null);
    clone.copyFrom(this);
    return clone;
  }

  @Override
  protected void copyFrom(Node node) {
    super.copyFrom(node);

    ExplainStatement comp = (ExplainStatement)node;

    // The query and options are deep-copied, so a clone can be changed without touching the
    // original.
    this.query = (comp.query != null) ? (ExprParser)comp.query.clone() : null;
    this.analyze = comp.analyze;

    if (comp.options != null) {
      this.options = (Hashtable<String, String>)comp.options.clone();
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    result.append("EXPLAIN");

    // Special handling for FileName since quotes around filename must be added
    String fileName = getOption("FileName");
    String emulatedRowCount = getOption("EmulatedRowCount");

    // Build options string. Insert parenthesis only when necessary.
    String format = getOption("FORMAT");
    // The default "text" format is left out, so it appears in parentheses only when other options
    // exist.
    boolean hasFormat = (format != null && !"text".equals(format));
    boolean hasOptions = (options != null && options.size() > (format != null ? 1 : 0));

    if (analyze || hasFormat || hasOptions) {
      // Insert open parenthesis so default option can be added
      result.append(" (");

      // Controls the separator between options
      boolean firstOption = true;

      if (analyze) {
        result.append("ANALYZE");
        firstOption = false;
      }

      if (fileName != null) {
        if (firstOption == false) {
          result.append(" ");
        }
        // The FileName value is wrapped in single quotes; other values are written bare.
        result.append("FileName").append("='").append(fileName).append("'");
        firstOption = false;
      }

      if (hasFormat) {
        if (firstOption == false) {
          result.append(" ");
        }
        result.append("FORMAT").append("=").append(format);
        firstOption = false;
      }

      if (emulatedRowCount != null) {
        if (firstOption == false) {
          result.append(" ");
        }
        result.append("EmulatedRowCount").append("=").append(emulatedRowCount);
        firstOption = false;
      }

      // Add other options
      if (options != null) {
        // Any remaining options follow in Hashtable order, which is not fixed.
        Enumeration<String> e = options.keys();
        while (e.hasMoreElements()) {
          String key = e.nextElement().toString();
          if (!"FileName".equalsIgnoreCase(key)
            && !"EmulatedRowCount".equalsIgnoreCase(key)
            && !"FORMAT".equalsIgnoreCase(key))
          {
            if (firstOption == false) {
              result.append(" ");
            }
            result.append(key).append("=").append(options.get(key));
            firstOption = false;
          }
        }
      }

      result.append(")");
    }

    result.append(" ");
    // Format the query string
    if (query != null && query.getStatement() != null) {
      result.append(query.getStatement().toString());
    }

    return result.toString();
  }
}
