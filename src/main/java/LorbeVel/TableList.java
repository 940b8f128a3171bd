package LorbeVel;

/**
 * Representation of a single set of relational tables.
 */
public class TableList extends NamedItemList<ODataException> {

  /**
  * Initializes new instance of set of tables.
  * @param tables the tables contained in current set.
  */
  public TableList(EntityMetadata[] tables) { super(tables); }

  /**
  * Initializes new instance of empty set of tables.
  */
  public TableList() { super(new EntityMetadata[0]); }

  /**
  * Returns table description at specified position.
  * @param tableIndex the index of the table to be described.
  * @return table description at specified position.
  * @throws ODataException if table description cannot be returned.
  */
  public EntityMetadata getTable(int tableIndex) throws ODataException {
    return (EntityMetadata)getItem(tableIndex);
  }

  /**
  * Returns table description for specified table name.
  * @param tableName the name of the table to be described.
  * @return table description for specified table name.
  * @throws ODataException if table description cannot be found.
  */
  public EntityMetadata getTableByName(String tableName) throws ODataException {
    return (EntityMetadata) getItemByName(tableName);
  }

  /**
  * Returns array of all table descriptions in current set.
  * @return array of all table descriptions in current set.
  */
  public EntityMetadata [] getTables() {
    return items.toArray(new EntityMetadata[items.size()]);
  }

  /**
  * Appends the specified table descriptions to current set.
  * @param tables the tables to add.
  */
  public void add(EntityMetadata[] tables) {
    if (tables != null) {
      items.addAll(java.util.Arrays.asList(tables));
    }
  }

  /**
  * Returns the index of the table that matches the specified catalog, schema and table names.
  * @param tableCatalog the name of the table catalog.
  * @param tableSchema  the name of the table schema.
  * @param tableName  the name of the table.
  * @return matching table index, or -1 in case of no such tables.
  */
  public int findTableIndex(String tableCatalog, String tableSchema, String tableName) {
    int tableCount = getCount();
    // Probe built from just the three name parts; compareTables reads only catalog, schema and
    // name, so the other fields can stay null or false.
    EntityMetadata ti = new EntityMetadata(tableCatalog, tableSchema, tableName, null, null, null, false, null);
    for (int tiIndex=0; tiIndex < tableCount; tiIndex++) {
      try {
        // A table whose read throws is skipped rather than aborting the search, so -1 can also
        // mean every candidate failed to load.
        if (compareTables(ti, getTable(tiIndex)) == 0) {
          return tiIndex;
        }
      } catch (Exception e) {
        // skip tables that cannot be read
      }
    }
    return -1;
  }

  /**
   * Returns metadata attribute of specified table.
   */
  @Override
  public String getAttribute(int tableIndex, String attributeName) throws ODataException {
    return ((EntityMetadata)getItem(tableIndex)).getAttribute(attributeName);
  }

  /**
   * Returns metadata attribute of specified table, found by table name.
   */
  @Override
  public String getAttributeByName(String tableName, String attributeName) throws ODataException {
    return ((EntityMetadata)getItemByName(tableName)).getAttribute(attributeName);
  }

  /**
   * Orders by catalog, then schema, then name, with the first differing part deciding. A null
   * sorts before any non-null table and two nulls are equal.
   */
  public int compareTables(EntityMetadata ti1, EntityMetadata ti2) {
    if (ti1 != null) {
      if (ti2 != null) {
        int result = compareNames(ti1.getCatalog(), ti2.getCatalog());
        if(result != 0) {
          return result;
        }
        result = compareNames(ti1.getSchema(), ti2.getSchema());
        if(result != 0) {
          return result;
        }
        return compareNames(ti1.getName(), ti2.getName());
      }
      return 1;
    }
    else if (ti2 != null) {
      return -1;
    }
    else {
      return 0;
    }
  }

  protected String getTableName(EntityMetadata ti) {
    return ti.getName();
  }

  /**
   * Attribute names match without regard to case. An unknown attribute name falls back to the
   * table name instead of returning null.
   */
  protected String getTableAttribute(EntityMetadata ti, String attributeName) {
    if (StringUtils.equalsIgnoreCase("CatalogName", attributeName)) {
      return ti.getCatalog();
    } else if (StringUtils.equalsIgnoreCase("SchemaName", attributeName)) {
      return ti.getSchema();
    } else if (StringUtils.equalsIgnoreCase("TableName", attributeName)) {
      return ti.getName();
    } else if (StringUtils.equalsIgnoreCase("InternalTableName", attributeName)) {
      return ti.getAttribute("InternalTableName");
    } else if (StringUtils.equalsIgnoreCase("TableType", attributeName)) {
      return ti.getType();
    } else {
      // refer table name by default
      return ti.getName();
    }
  }

  /**
   * Index 1001 is a special case that ignores the pattern and keeps every table that is not
   * hidden.
   */
  protected boolean matchesFilter(EntityMetadata nextElement, int nextElementIndex, String filterPattern, String attrName) {
    // 1001 matches every table that is not hidden
    if (nextElementIndex == 1001) {
      return !nextElement.isHidden();
    } else if (attrName != null && attrName.equals("TableName")) {
      // For TableName filters a non-empty internal name is tried first, so a table matches on
      // either its internal or its display name.
      String internalName = nextElement.getAttribute("InternalTableName");
      if (internalName != null && internalName.length() > 0) {
        if (super.matchesObject(nextElement, nextElementIndex, filterPattern, "InternalTableName")) {
          return true;
        }
      }
    }
    return super.matchesObject(nextElement, nextElementIndex, filterPattern, attrName);
  }

  @Override
  protected void throwInvalidIndex(int tableIndex) throws ODataException {
    throw DbException.create(ErrorCategory.CORE, "Invalid table index [{0}].", tableIndex);
  }

  @Override
  protected void throwInvalidName(String tableName) throws ODataException {
    throw DbException.create(ErrorCategory.CORE, "Invalid table name '{0}'", tableName);
  }

  /**
   * The casts here and below assume every item in the list is an EntityMetadata; anything else
   * throws ClassCastException.
   */
  @Override
  protected boolean matchesObject(Object obj, int index, String filter, String attrName) {
    return matchesFilter((EntityMetadata) obj, index, filter, attrName);
  }

  @Override
  protected String getObjectAttribute(Object obj, String attrName) {
    return getTableAttribute((EntityMetadata) obj, attrName);
  }

  @Override
  protected String getObjectName(Object obj) {
    return getTableName((EntityMetadata) obj);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareTables((EntityMetadata) o1, (EntityMetadata) o2);
  }

}
