package LorbeVel;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

public abstract class ArrayValueHandler {
  protected final ColumnSpec column;
  protected final ValueReader valueReader;
  protected final ConverterRegistry converters;
  protected final ArrayContext context;

  protected ArrayValueHandler(
    ColumnSpec column,
    ValueReader valueReader,
    ConverterRegistry converters,
    ArrayContext context) {
    this.column          = column;
    this.valueReader     = valueReader;
    this.converters      = converters;
    this.context         = context;
  }

  /**
   * This returns null when no ArrayValueFormat setting is given, so callers must handle a missing
   * handler.
   */
  public static ArrayValueHandler create(
      ConnectionContext2 channel,
      ColumnSpec column) throws Exception {
    String arrayValueFormat = channel.getSetting(
        ConnectionProperty2.ArrayValueFormat, (String)null);
    if (arrayValueFormat == null) {
      return null;
    }
    List<ResultField> fields
        = ResultBuilder.fromProperties((ColumnProperties)column);
    String typeName = column.lookup("ArrayValueTypeName");
    if (!StringUtils.isEmpty(typeName)) {
      Hashtable<String, String> map = new Hashtable<String, String>();
      map.put("SystemDataType", typeName);
      // The column's ArrayValueTypeName is merged into the fields as SystemDataType.
      fields = ResultBuilder.mergeInto(fields, map);
    }
    ArrayContext context = channel.getInstance(ArrayContext.class);
    String arrayValueType = column.lookup("ArrayValueType");
    // the type may be given as a numeric SQL type or as a type name
    int dataType;
    if (StringUtils.isInteger(arrayValueType)) {
      dataType = StringUtils.toInt(arrayValueType);
    } else {
      dataType = SqlTypes.fromName(arrayValueType);
    }
    // An explicit integer ArrayValueScale takes priority; otherwise the column's radix is used as
    // the scale.
    int scale;
    if (StringUtils.isInteger(column.lookup("ArrayValueScale"))) {
      scale = StringUtils.toInt(column.lookup("ArrayValueScale"));
    } else {
      scale = column.getRadix();
    }
    // An explicit ArrayValuePrecision takes priority; otherwise the column's numeric precision is
    // used.
    int precision;
    if (StringUtils.isInteger(column.lookup("ArrayValuePrecision"))) {
      precision = StringUtils.toInt(column.lookup("ArrayValuePrecision"));
    } else {
      precision = column.getNumericPrecision();
    }

    ColumnSpec config = new ColumnSpec(
      column.getId(),
      column.getCatalog(),
      column.getSchema(),
      column.getTable(),
      column.getTableType(),
      column.getColumn(),
      column.getTypeName(),
      dataType,
      column.getDisplaySize(),
      column.getPrecision(),
      precision,
      scale,
      column.isUnsigned(),
      column.isAutoIncrement(),
      column.isNullable(),
      column.isSearchable(),
      column.isCaseSensitive(),
      column.isFixedScale(),
      column.isReadOnly(),
      column.getComment(),
      column.getDefaultValue(),
      fields);

    ValueReader reader = null;
    // Date, time and timestamp element types are read through StreamValueHandler; every other type
    // goes through RsbTypeConverter.
    switch (dataType) {
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP: {
        reader = StreamValueHandler.create(channel, config);
        break;
      }
      default: {
        reader = RsbTypeConverter.create(channel, config);
        break;
      }
    }

    ArrayValueHandler handler = null;
    // JSON, matched without regard to case, is the only accepted format. Any other format throws.
    if (StringUtils.equalsIgnoreCase("JSON", arrayValueFormat)) {
      handler = new JsonArrayCodec(config, reader,
          channel.getServices().getConverters(), context);
    }
    else {
      throw DbException.create(ErrorCategory.CORE, "The Array Value Format '" +
          arrayValueFormat + "' is unsupported.");
    }
    // The handler is opened before it is returned, so callers receive a handler that is ready to
    // use.
    handler.open();

    return handler;
  }

  public abstract void open() throws Exception;

  public abstract String buildValues(List<Object> value) throws Exception;

  public abstract List<Object> parseValue(String value) throws Exception;

  public ColumnSpec getConfig() {
    return column;
  }
}
