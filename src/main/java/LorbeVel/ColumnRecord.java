package LorbeVel;

import java.util.Hashtable;

/**
 * One column of a table read from OData metadata, as the column builder reports it: where it
 * comes from (entity set, entity type, navigation path and target), its SQL and Edm types and
 * sizes, and what the service lets a query do with it (filter, order by, select, update).
 * Several navigation fields hold comma-joined lists for columns reached through more than one
 * navigation step.
 */
class ColumnRecord {
  String name = "";
  String columnName = "";
  String tableName = "";
  String schemaName;
  String description;
  String expression;
  String entityName;
  String entitySet = "";
  String sourceName;
  String parentEntitySet;
  String odataColumnType;
  /** SQL type code. */
  int type = 12;
  /** Edm type name. */
  String dataType = "";
  String size;
  int precision = -1;
  int scale = -1;
  String navigationPath = "";
  String navigationTarget;
  String navigationRefTable;
  String navigationIsCollection = "false";
  boolean isKey;
  boolean isNullable = true;
  boolean isRequired;
  boolean isCollection;
  boolean isEnumeration;
  boolean isNavigation;
  boolean isPseudoColumn;
  boolean isReadOnly;
  boolean isUpdatable;
  boolean isSortable = true;
  boolean isHidden;
  boolean supportsFilter = true;
  boolean supportsOrderBy = true;
  boolean supportsSelect = true;
  /** The column must be selected for its value to be read. */
  boolean requiredInSelect;
  /** A filter value on the column is given back as its value. */
  boolean reflectValue;
  Hashtable<String, String> annotations;

  /** Whether the column is flagged as a time check column. */
  boolean isTimeCheck() {
    return annotations != null
        && TextUtils.toBoolean(annotations.get("other:IsTimeCheckColumn"), false);
  }

  boolean canUpdate() {
    return !isReadOnly;
  }

  boolean canInsert() {
    return !isReadOnly;
  }
}
