package LorbeVel;

/**
 * Body format of an OData write payload: the date/time patterns used for Edm date values, the
 * current indent (name) of the property being written, and whether property names are written
 * (nullable; off while writing the elements of a collection). A pattern of ODATA writes
 * /Date(ms)/. Subclasses wrap the entry body and format the entry id.
 */
abstract class AbstractEdmTypeInfo {
  private String name = "";
  private boolean nullable = true;
  private boolean isDefault;
  private String dateFormat;
  private String dateTimeFormat;
  private String timeFormat;
  private String dateTimeOffsetFormat;
  private String timezone;

  /** Wraps the JSON properties of one entry into the entry object. */
  abstract String wrapBody(StringBuilder properties, String eTag, String indent);

  /** Formats the id of an entry as it is written into the payload. */
  abstract String formatValue(String id);

  void setFormats(String dateFormat, String dateTimeFormat, String timeFormat,
      String dateTimeOffsetFormat, String timezone) {
    this.dateFormat = dateFormat;
    this.dateTimeFormat = dateTimeFormat;
    this.timeFormat = timeFormat;
    this.dateTimeOffsetFormat = dateTimeOffsetFormat;
    this.timezone = timezone;
  }

  String getDateFormat() {
    return dateFormat;
  }

  /** Pattern for Edm.Date values. */
  String getNameSpace() {
    return dateFormat;
  }

  /** Pattern for Edm.DateTime values. */
  String getContainerName() {
    return dateTimeFormat;
  }

  /** Pattern for Edm.DateTimeOffset values. */
  String getPropertyName() {
    return dateTimeOffsetFormat;
  }

  /** Pattern for Edm.Time and other date values. */
  String getEntityName() {
    return timeFormat;
  }

  /** Time zone Edm.DateTime values are written in; empty writes them without a zone. */
  String getTypeName() {
    return timezone;
  }

  /** The indent of the property being written. */
  String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name;
  }

  boolean isNullable() {
    return nullable;
  }

  void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  /** Set when the format was chosen from the OData version rather than configured. */
  void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  void setDefaultFormat(boolean isDefault) {
    setDefault(isDefault);
  }

  boolean isDefault() {
    return isDefault;
  }

  boolean isBooleanType(String dataType) {
    return "Edm.Boolean".equals(dataType);
  }

  boolean isDateType(String dataType) {
    return "Edm.DateTime".equals(dataType) || "Edm.DateTimeOffset".equals(dataType)
        || "Edm.Date".equals(dataType) || "Edm.Time".equals(dataType)
        || "Edm.TimeOfDay".equals(dataType);
  }

  /**
   * True when the value can be written bare as a JSON number of the given type; strings,
   * binary, GUIDs and durations, and anything that is not a number, are quoted.
   */
  boolean compareTypes(String dataType, String value) {
    if (StringUtils.isNullOrEmpty(value) || dataType == null) {
      return false;
    }
    switch (dataType) {
      case "Edm.Byte":
      case "Edm.SByte":
      case "Edm.Int16":
      case "Edm.Int32":
      case "Edm.Int64":
      case "Edm.Decimal":
      case "Edm.Double":
      case "Edm.Single":
        try {
          new java.math.BigDecimal(value.trim());
          return true;
        } catch (NumberFormatException e) {
          return false;
        }
      default:
        return false;
    }
  }

  /** Whether an m:type attribute is written: not on the elements of a new-format collection. */
  boolean invert(boolean newFormat) {
    return !newFormat;
  }
}
