package LorbeVel;

import java.sql.Types;
import java.util.Date;
import java.util.Vector;

/**
 * A holder for a result set of rows.
 */
class ResultCursor2
{
  private String name;
  private ColumnMetadata[] columns;
  private boolean forwardOnly = false;
  private Vector rows;
  private boolean wasNull;
  private ResultSet2 resultStream;

  /**
   * Constructs a result cursor
   */
  public ResultCursor2(String name, ColumnMetadata[] columns)
  {
    this.name      = name;
    this.columns   = columns;
    this.rows      = new Vector();
    this.wasNull   = false;
  }

  /**
   * Constructs a result cursor with one row only
   */
  public ResultCursor2(String name, ColumnMetadata[] columns, Parameters row)
  {
    this.name      = name;
    this.columns   = columns;
    this.rows      = new Vector();
    this.rows.add(row);
    this.wasNull   = false;
  }

  /**
   * Constructs a result cursor
   */
  public ResultCursor2(String name, ColumnMetadata[] columns, Vector rows)
  {
    this.name      = name;
    this.columns   = columns;
    this.rows      = rows;
    this.wasNull   = false;
  }

  /** Constructor for a cursor that wraps a result set stream */
  public ResultCursor2(boolean forwardOnly, ColumnMetadata[] columns, ResultSet2 stream)  {
    this.name = null;
    this.forwardOnly = forwardOnly;
    this.columns = columns;
    this.rows = null;
    this.resultStream = stream;
    this.wasNull = false;
  }

  /** Constructor for a cursor that wraps a result set stream */
  public ResultCursor2(String name, ColumnMetadata[] columns, ResultSet2 stream)  {
    this.name = name;
    this.columns = columns;
    this.rows = null;
    this.resultStream = stream;
    this.wasNull = false;
  }

  public ResultSet2 getStream() {
    return resultStream;
  }

  /**
   * Errors on closing the stream are ignored; afterwards every accessor that reads columns or rows
   * fails.
   */
  public void close() {
    if(resultStream != null) {
      try {
        resultStream.close();
      } catch(Exception e) {}
    }
    this.columns = null;
    this.rows = null;
    this.resultStream = null;
  }

  /**
   * Streaming means rows were never kept in memory and a stream is held.
   */
  public boolean isStreaming() {
    return (rows == null && resultStream != null);
  }

  /**
   * Always false for an in-memory cursor; for a stream it advances the cursor.
   */
  public boolean hasNext() throws Exception  {
    if(isStreaming()) {
      return resultStream.next();
    }
    return false;
  }
  
  public String getName()
  {
    return this.name;
  }

  public boolean isForwardOnly() {
    return this.forwardOnly;
  }

  public boolean wasNull()
  {
    return this.wasNull;
  }
  
  public void setWasNull(boolean wasNull)
  {
    this.wasNull = wasNull;
  }

  public int getColumnCount()
  {
    return this.columns.length;
  }

  public int getRowCount()
  {
    return (rows == null) ? 0 : rows.size();
  }

  public Object getObject(int column) throws Exception {
    return resultStream.getObject(column);
  }

  public ColumnMetadata getColumn(int columnIndex)
  {
    return this.columns[columnIndex];
  }
  
  /**
   * A row of -1 reads the current stream row; any other row reads the stored rows.
   */
  public String getString(int row, int column) throws DriverException
  {
    String value;
    if(row == -1) {
      value = getStreamString(column);
    } else {
      value = getFormatted(row, column, true);
    }
    return value;
  }
  
  private String getStreamString(int column) throws DriverException {
    if(!isStreaming()) {
      throw new DriverException(3, ErrorText.format("The stream mode is expected."));
    }    
    // -1 passes this check and then fails on the array index, inside the try, so it surfaces as a
    // DriverException.
    if(column < -1 || column >= getColumnCount()) {
      throw new DriverException(3, ErrorText.format("The index '{0}' is out of range.", column));
    }    
    try {
      String value = null;
      ColumnMetadata col = columns[column];
      int colType = col.getType();
      switch(colType) {
      // date and time column types
      case 7:
      case 10:
      case 11:
      case 12:
        value = formatDateValue(colType, fetchValue(resultStream, column));
        break;
      default:
        value = fetchString(resultStream, column);
        value = MySqlTypes.formatValue(col.getType(), value);
        break;
      }
      
      return value;
    } catch(Exception e) {
      throw new DriverException(3, CoreUtil.getMessage(e));
    }
  }
  
  private String getFormatted(int row, int column, boolean formats) throws DriverException
  {
    // A row of -1 passes here and fails in rows.get, outside the catch.
    if (row < -1 || row >= getRowCount()) {
      throw new DriverException(3, ErrorText.format("The index '{0}' is out of range.", row));
    }
    if (column < -1 || column >= getColumnCount()) {
      throw new DriverException(3, ErrorText.format("The index '{0}' is out of range.", column));
    }

    Parameters rowData = (Parameters)rows.get(row);
    ColumnMetadata col = columns[column];
    
    // A missing row or column gives null, as does a ConnectorException on lookup.
    if(rowData == null || col == null) {
      return null;
    }
    
    try {
      String value = rowData.get(col.getName());
      if(!formats) {
        return value;
      }
      return MySqlTypes.formatValue(col.getType(), value);
    } catch(ConnectorException e) {
      return null;
    } 
  }

  private static Object fetchValue(ResultSet2 stream, int column) throws Exception {
    return stream.getObject(column);
  }

  private static String fetchString(ResultSet2 stream, int column) throws Exception {
    return (String)stream.getConverted(column, Types.VARCHAR);
  }

  /**
   * Type 10 gives a date, 11 a time, and other date types a full timestamp; values neither
   * DateTimeValue nor Date give null.
   */
  private static String formatDateValue(int colType, Object dateVal) {
    if(dateVal == null) {
      return null;
    }
    DateTimeValue dtv = null;
    if(dateVal instanceof DateTimeValue) {
      dtv = (DateTimeValue)dateVal;
    } else if(dateVal instanceof Date) {
      dtv = new DateTimeValue((Date)dateVal);
    } else {
      return null;
    }
    String format = null;
    switch(colType) {
    case 10:
      format = "yyyy-MM-dd";
      break;
    case 11:
      format = "HH:mm:ss";
      break;
    default:
      format = "yyyy-MM-dd HH:mm:ss";
      break;
    }
    return ConverterRegistry.dateFormatter.format(dtv, format);
  }
}
