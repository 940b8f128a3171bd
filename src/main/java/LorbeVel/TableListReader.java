package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TableListReader extends ODataPayloadBuilder
    implements AuthUrlAware, RequestConfigurer {
  protected List<String> addedTables = new ArrayList<>();
  private boolean useSimpleNames = false;
  private boolean initPending = true;
  protected String contentType2 = "";
  protected String baseUrl;
  protected HashMap columnIndexes = new HashMap();
  private boolean annotationsEnabled;
  /** Cleared by ODataTableListCommand after prepare; no reader of the flag is in the tree yet. */
  protected boolean paging = true;

  @Override
  public String getAuthUrl() {
    return "";
  }

  @Override
  public void configure(ConfigSession context)
      throws ConnectorException {
    prepare(context);
    initFromFeed(context);
  }

  /**
   * Reads the connection and request settings and whether annotations are read, before the
   * tables are listed.
   */
  public void prepare(ConfigSession context)
      throws ConnectorException {
    initialize(context);
    readAnnotationFlag();
  }

  private void readAnnotationFlag() {
    annotationsEnabled = writer.isEnabled();
  }

  public void initFromFeed(ConfigSession context)
      throws ConnectorException {
    // Does nothing for an invalid context or when FeedURL is set.
    if (!ContextValidator.isValid(context)
        || !StringUtils.isEmpty(connection.getProperty("FeedURL"))) {
      return;
    }

    useSimpleNames = connection.getBooleanProperty("UseSimpleNames", false);

    baseUrl = properties.get("url");
    // Ensures baseUrl ends with "/" so table names can be appended to it directly.
    if (!StringUtils.isEmpty(baseUrl)
        && !baseUrl.endsWith("/")) {
      baseUrl += "/";
    }
    readMetadata(this.context);
  }

  protected void readMetadata(ConfigSession context) throws ConnectorException {
    // Because && binds tighter than ||, the model is read directly when annotations are on or Url
    // ends with "$metadata". Otherwise the service document is requested, and its rows arrive
    // through handleEntry.
    if (annotationsEnabled
        || !StringUtils.isEmpty(connection.getProperty("Url"))
        && connection.getProperty("Url").toLowerCase().endsWith("$metadata")) {
      if (annotationsEnabled) {
        properties.set("getAnnotations", "true");
      }
      MetadataStep step = new MetadataStep();
      context.addItem(step, properties);
      ResultBatch model = step.build();

      // Records the detected OData version only once; later reads leave it unchanged.
      if (StringUtils.isEmpty(connection.getProperty("_DetectedODataVersion"))) {
        connection.setProperty("_DetectedODataVersion", "" + model.weight);
      }

      addTableRows(model, this.context, connection, baseUrl);
      model = null;
    } else {

      properties.set("addHeadersToOutput", "true");
      // A CSRF token fetch is requested only when none is stored yet.
      if (useCsrfToken && StringUtils.isEmpty(connection.getProperty("_sapcsrftoken"))) {

        properties.put("header:name", "X-CSRF-Token");
        properties.put("header:value", "Fetch");
      }

      context.submit(new ServiceInitializer(), properties, this);
    }
  }

  public void addTableRows(
      ResultBatch model,
      ConfigSession context,
      Connection2 cm,
      String baseUrl) throws ConnectorException {
    HashMap columnIndexes = new HashMap();
    fillColumnIndexes(columnIndexes);
    // Rows are pushed indexed: a value vector read through the name-to-index map.
    context.getOutput().setReadOnly(true);
    context.getOutput().setMap(columnIndexes);

    Iterator iter = model.items.iterator();
    while (iter.hasNext()) {
      EntityModel enittyModel = (EntityModel) iter.next();
      for (SortableItem entitySetRef : enittyModel.entitySets) {

        // Column order must follow fillColumnIndexes: 0 schema, 1 catalog, 2 name, 3 real name, 4
        // href, 5 kind, 6 content type, 7 type, 8 description, 9 version, 10 open type, 11 to 14
        // flags, 15 change tracking.
        Vector row = new Vector();

        row.add(StringUtils.ifEmpty(cm.getSchema(), context.getSetting("schemaname")));

        row.add(cm.getCatalog());
        row.add(entitySetRef.name);

        row.add(entitySetRef.name);

        row.add(baseUrl + entitySetRef.name);
        row.add(entitySetRef.isSingleton ? "Singleton" : "EntitySet");

        row.add(null);

        row.add("TABLE");

        row.add("");

        row.add(cm.getProperty("_DetectedODataVersion"));

        row.add(getAnnotationValue(entitySetRef, "OpenType", "false"));

        row.add("true");

        row.add("true");

        row.add("true");

        row.add("false");

        addTableDetails(model, entitySetRef, row);

        context.getOutput().setVector(row);
        context.commitRow();
      }
    }
  }

  protected void addTableDetails(ResultBatch model,
      SortableItem entitySetRef, Vector row) {
    if (entitySetRef.annotations != null) {
      addAnnotation(entitySetRef.annotations, row);
    } else {

      // Keeps the annotation column in place when the reference has no attributes.
      row.add(null);
    }
    if (entitySetRef.resolvedType != null && entitySetRef.resolvedType.annotations != null) {
      addNavigationTargets(entitySetRef.resolvedType.annotations, row);
    }
  }

  protected void addAnnotation(Vector<Annotation> annotations, Vector row) {
    // Always adds exactly one column: null when annotations are off, otherwise the first supported
    // term's value, or false if no term matches.
    if (!annotationsEnabled) {
      row.add(null);
      return;
    }

    for (Annotation ann : annotations) {
      if (writer.supportsTerm(ann.term)) {
        // Column 16
        row.add(
            StringUtils.toText(writer.getBooleanValue(ann)));
        return;
      }
    }
    row.add(StringUtils.toText(false));
  }

  protected void addNavigationTargets(Vector<Annotation> annotations, Vector row) {
    // Adds nothing by default.
  }

  protected static String getAnnotationValue(SortableItem ref, String key, String defaultValue) {
    if (ref.resolvedType != null) {
      return StringUtils.ifEmpty(ref.resolvedType.attributes.get(key), defaultValue);
    }
    return defaultValue;
  }

  /**
   * Populates column indicies table.
   */
  public void fillColumnIndexes(HashMap map) {
    // Keys are lower-cased; the keys from IsUpdateable to IsStandardTable are not, so lookups must
    // use them exactly as written.
    map.put("BaseSchemaName".toLowerCase(), 0);
    map.put("BaseCatalogName".toLowerCase(), 1);
    map.put("TableName".toLowerCase(), 2);
    map.put("TableType".toLowerCase(), 7);

    map.put("other:TableRealName".toLowerCase(), 3);

    map.put("other:TableHref".toLowerCase(), 4);

    map.put("other:TableKind".toLowerCase(), 5);
    map.put("other:ContentType".toLowerCase(), 6);
    map.put("Description".toLowerCase(), 8);
    map.put("other:odataversion", 9);
    map.put("other:opentype", 10);
    map.put("IsUpdateable", 11);
    map.put("IsDeletable", 12);
    map.put("IsInsertable", 13);
    map.put("IsStandardTable", 14);
    map.put("other:supportschangetracking", 15);
  }

  /**
   * Populates the column indexes of this reader.
   */
  protected void populateColumnIndexes() {
    fillColumnIndexes(this.columnIndexes);
  }

  @Override
  public void configure(ConnectionProperties entitySetRef)
      throws ConnectorException {

    // Column indexes are set up once, on the first entry of the service document.
    if (this.initPending) {
      this.populateColumnIndexes();
      context.getOutput().setReadOnly(true);
      context.getOutput().setMap(this.columnIndexes);

      this.initPending = false;
    }

    // The first non-empty content type is kept, and only when DataFormat is empty or AUTO.
    if (StringUtils.isEmpty(contentType2) && !StringUtils.isEmpty(entitySetRef.get("contenttype"))
        && (StringUtils.isEmpty(connection.getProperty("DataFormat")) || StringUtils.equalsIgnoreCase(connection.getProperty("DataFormat"), "AUTO"))) {
      contentType2 = entitySetRef.get("contenttype");
    }

    String kind = entitySetRef.get("kind");
    String name = entitySetRef.get("name");
    String realName = entitySetRef.get("title");
    realName = StringUtils.isEmpty(realName) ? name : realName;

    // The duplicate check compares and stores name, so a set is added only once.
    if (!this.addedTables.contains(name) &&
        !StringUtils.isEmpty(kind) && (kind.equals("EntitySet") || kind.equals("Singleton"))
    ) {
      Vector row = new Vector();
      // The row is given to the output before it is filled; Vector holds a reference, so the later
      // adds show up in the pushed row.
      context.getOutput().setVector(row);
      if (row.capacity() < 16) {
        row.ensureCapacity(16);
      }

      addTableRow(row, entitySetRef, realName, name);

      this.addedTables.add(name);

      context.commitRow();
    }

    if (!StringUtils.isEmpty(entitySetRef.get("_odataserviceurl"))) {
      connection.setProperty("_odataserviceurl", entitySetRef.get("_odataserviceurl"));
    }

    updateSessionTokens(useCsrfToken, connection, entitySetRef);
  }

  protected void addTableRow(Vector row, ConnectionProperties entitySetRef, String realName, String name)
      throws ConnectorException {
    row.add(StringUtils.ifEmpty(connection.getSchema(), entitySetRef.get("schemaname")));
    row.add(connection.getCatalog());
    if (useSimpleNames) {
      row.add(toShortName(
          StringUtils.simplifyName(realName)));
    } else {
      row.add(toShortName(realName));

    }
    row.add(name);
    String tableHref = entitySetRef.get("href");
    if (StringUtils.isEmpty(tableHref)) {
      // With no href, the link is baseUrl plus the URL-encoded name.
      tableHref = baseUrl + StringUtils.urlEncode(name);
    }
    row.add(tableHref);
    row.add(entitySetRef.get("kind"));
    row.add(contentType2);
    row.add("TABLE");
    row.add(entitySetRef.get("Description"));
    row.add(connection.getProperty("_DetectedODataVersion"));
    row.add("false");
    row.add("true");
    row.add("true");
    row.add("true");
    row.add(StringUtils.ifEmpty(entitySetRef.get("IsStandardTable".toLowerCase()), "false"));
    row.add(null);
  }
}
