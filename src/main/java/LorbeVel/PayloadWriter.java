package LorbeVel;

/**
 * Delta (change) tracking of an OData connection: whether the DeltaToken, NextDeltaToken and
 * DeltaIsDeleted columns are offered for an entity set, and the delta token a query asks for.
 * Delta links are an OData 4 feature, so tracking is off when the connection names an older
 * ODataVersion; an entity set takes part when its metadata flags change tracking support.
 */
public class PayloadWriter {

  protected Connection2 connection;

  public PayloadWriter(Connection2 connection) {
    this.connection = connection;
  }

  public boolean isEnabled() {
    String version = connection == null ? null : connection.getProperty("ODataVersion");
    return StringUtils.isNullOrEmpty(version) || StringUtils.toDouble(version, 4.0) >= 4.0;
  }

  /**
   * Whether the entity set (table) supports change tracking; an unknown table does not.
   */
  public boolean supports(String entitySet) throws ODataException {
    EntityMetadata table = ConfigLoader.loadTableMetadata(connection, null, null, entitySet, false, true);
    return table != null && StringUtils.toBoolean(table.getAttribute("other:supportschangetracking"), false);
  }

  /**
   * Whether an entity set annotation is the one that flags change tracking support.
   */
  public boolean supportsTerm(String term) {
    return "Org.OData.Capabilities.V1.ChangeTracking".equals(term);
  }

  /**
   * The Bool value of a change tracking annotation (given on it or on its Supported record
   * property); false when it gives none.
   */
  public boolean getBooleanValue(Annotation annotation) {
    String value = annotation.attributes.get("Bool");
    if (value == null && annotation.records != null) {
      for (Record record : annotation.records) {
        if (record.propertyValues != null) {
          for (ParsedValues property : record.propertyValues) {
            if ("Supported".equals(property.property)) {
              value = property.values;
            }
          }
        }
      }
    }
    return StringUtils.toBoolean(value, false);
  }

  /**
   * The delta token a query filters on (WHERE DeltaToken = '...'); null when it gives none.
   */
  public static String buildQueryString(AbstractLoadStatement query) {
    return query == null ? null : ConfigLoader.getConditionValue(query.getParameters(), "DeltaToken");
  }
}
