package LorbeVel;

/**
 * A column declared in a script operation's info block: its name ("*" for all columns), the
 * alias it is reported under (empty for its name), its type and its other attributes by name
 * (e.g. key or other:xPath).
 */
class ColumnDef {
  String name;
  String alias;
  String type;
  java.util.LinkedHashMap<String, String> attributes = new java.util.LinkedHashMap<String, String>();
}
