package LorbeVel;

/**
 * Parsed form of CREATE DATABASE [IF NOT EXISTS] name followed by comma-separated key = value
 * settings; execute does nothing.
 */
final class CreateDatabaseStatement extends Node {
  private String databaseName;
  private boolean ifNotExists = false;
  private ColumnList<DatabaseSetting> settings = new ColumnList<DatabaseSetting>();

  /**
   * Empty instance for clone, which fills the fields itself.
   */
  public CreateDatabaseStatement() {
    super(null);
  }

  public CreateDatabaseStatement(ConnectionWrapper3 lexer) throws Exception {
    super(null);

    lexer.setPath("DATABASE");

    // IF is only peeked here; it is consumed next, and NOT EXISTS must follow it.
    if (lexer.getNextItem().isKeyword("IF")) {
      lexer.getFirstItem();
      lexer.setPath("NOT");
      lexer.setPath("EXISTS");

      ifNotExists = true;
    }

    ColumnSet token = lexer.getFirstItem();

    // A database name is required, so input that ends right after DATABASE is rejected.
    if (token.isEnd()) {
      throw lexer.getError(Messages2.localize("Unknown token {0} encountered during parsing at position {1}", token.text, lexer.getCount()));
    }

    this.databaseName = token.text;

    while (true) {
      token = lexer.getFirstItem();

      // Reaching the end where a setting name is expected ends parsing.
      if (token.isEnd()) {
        return;
      }

      lexer.setPath("=");

      ColumnSet value = lexer.getFirstItem();
      DatabaseSetting setting = new DatabaseSetting();

      // DRIVER, DBURL and VERSION are stored upper-cased whatever case was typed; other names keep
      // their text.
      if (StringUtils.equalsIgnoreCase("DRIVER", token.text)) {
        setting.name = "DRIVER";
        setting.value = value.text;
      } else if (StringUtils.equalsIgnoreCase("DBURL", token.text)) {
        setting.name = "DBURL";
        setting.value = value.text;
      } else if (StringUtils.equalsIgnoreCase("VERSION", token.text)) {
        setting.name = "VERSION";
        setting.value = value.text;
      } else {
        setting.name = token.text;
        setting.value = value.text;
      }

      this.settings.add(setting);

      // Only a comma continues the list; any other token ends parsing and stays unconsumed.
      if (lexer.getNextItem().isKeyword(",")) {
        token = lexer.getFirstItem(); // trim comma
      } else {
        break;
      }
    }
  }

  public int settingCount() {
    return settings.size();
  }

  public DatabaseSetting getSetting(int o) {
    return this.settings.get(o);
  }

  public String getDatabaseName() {
    return this.databaseName;
  }

  public boolean isIfNotExists() {
    return this.ifNotExists;
  }

  @Override
  public void execute(NodeVisitor2 visitor) throws Exception {
  }

  @Override
  public Object clone() {
    CreateDatabaseStatement stmt = new CreateDatabaseStatement();
    stmt.databaseName = this.databaseName;
    stmt.ifNotExists = this.ifNotExists;
    // The list is cloned so the copy can be changed without changing this statement's settings.
    stmt.settings = (ColumnList<DatabaseSetting>) this.settings.clone();

    return stmt;
  }
}
