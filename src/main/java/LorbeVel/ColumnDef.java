package LorbeVel;

/**
 * A column declared in a script operation's info block: its name ("*" for all columns), the
 * alias it is reported under (empty for its name) and its type.
 */
class ColumnDef {
  String name;
  String alias;
  String type;
}
