package LorbeVel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DatabaseOrUserStatement extends Node {
  private ObjectKind kind;
  private String name4;
  private boolean ifNotExists = false;
  private ColumnList<DatabaseSetting> options = new ColumnList();

  public DatabaseOrUserStatement() {
    super(null);
  }

  /**
   * Parses DATABASE or USER, an optional IF EXISTS, then the name; any other leading word is an
   * error.
   */
  public DatabaseOrUserStatement(Tokenizer tokenizer) throws Exception {
    super(null);
    ColumnSet kindToken = tokenizer.getFirstItem();
    if (kindToken.matches("DATABASE")) {
      this.kind = ObjectKind.DATABASE;
    } else {
      if (!kindToken.matches("USER")) {
        throw tokenizer.getError(Messages2.format("Unknown token {0} encountered during parsing at position {1}", kindToken.text, tokenizer.getCount()));
      }

      this.kind = ObjectKind.USER;
    }

    ColumnSet token = tokenizer.getFirstItem();
    if (token.matches("IF")) {
      // ifNotExists is set after IF is followed by EXISTS.
      tokenizer.setPath("EXISTS");
      token = tokenizer.getFirstItem();
      this.ifNotExists = true;
    }

    if (token.isInvalid()) {
      throw tokenizer.getError(Messages2.format("Unknown token {0} encountered during parsing at position {1}", token.text, tokenizer.getCount()));
    } else {
      this.name4 = token.text;
      // A user takes one PASSWORD option from IDENTIFIED BY; the host after "@" is read and
      // dropped.
      if (this.kind == ObjectKind.USER) {
        DatabaseSetting passwordOption = new DatabaseSetting();
        passwordOption.name = "PASSWORD";
        token = tokenizer.getNextItem();
        // skip the host part of user@host
        if (token.text.equals("@")) {
          tokenizer.getFirstItem();
          token = tokenizer.getFirstItem();
        }

        tokenizer.setPath("IDENTIFIED");
        tokenizer.setPath("BY");
        token = tokenizer.getFirstItem();
        passwordOption.value = token.text;
        this.options.add(passwordOption);
      } else {
        // A database takes name = value pairs separated by commas; VERSION is stored upper case,
        // other names as written, and a token other than a comma ends the list.
        while(true) {
          DatabaseSetting option = new DatabaseSetting();
          token = tokenizer.getFirstItem();
          if (CoreUtil.equalsIgnoreCase("VERSION", token.text)) {
            option.name = "VERSION";
          } else {
            option.name = token.text;
          }

          tokenizer.setPath("=");
          token = tokenizer.getFirstItem();
          option.value = token.text;
          this.options.add(option);
          token = tokenizer.getNextItem();
          if (!token.matches(",")) {
            break;
          }

          tokenizer.getFirstItem();
        }
      }

    }
  }

  public boolean isIfNotExists() {
    return this.ifNotExists;
  }

  public ObjectKind getKind() {
    return this.kind;
  }

  public String getName4() {
    return this.name4;
  }

  /**
   * Matches option names case-insensitively and returns the first match or null.
   */
  public DatabaseSetting findOption(String optionName) {
    Iterator iterator = this.options.iterator();

    DatabaseSetting option;
    do {
      if (!iterator.hasNext()) {
        return null;
      }

      option = (DatabaseSetting)iterator.next();
    } while(!CoreUtil.equalsIgnoreCase(option.name, optionName));

    return option;
  }

  public List<String> getOptionNames() {
    ArrayList names = new ArrayList();
    Iterator iterator = this.options.iterator();

    while(iterator.hasNext()) {
      DatabaseSetting option = (DatabaseSetting)iterator.next();
      names.add(option.name);
    }

    return names;
  }

  @Override
  public void execute(NodeVisitor2 visitor) throws Exception {
  }

  /**
   * The option list is cloned, so adding to the copy leaves the original alone.
   */
  @Override
  public Object clone() {
    DatabaseOrUserStatement copy = new DatabaseOrUserStatement();
    copy.kind = this.kind;
    copy.name4 = this.name4;
    copy.ifNotExists = this.ifNotExists;
    copy.options = (ColumnList)this.options.clone();
    return copy;
  }
}
