package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * In-memory scrollable result that produces synthetic values from the row and column numbers; no
 * data is stored.
 */
class ArrayScrollableResult implements ResultSet2 {
   private ColumnSpec[] rows;
   private int rowCount;
   /**
    * -1 means before the first row.
    */
   private int cursor = -1;
   private boolean closed = false;

   public ArrayScrollableResult(ColumnSpec[] columns, int count) {
      this.rows = columns != null ? columns : new ColumnSpec[0];
      // Negative counts become an empty result.
      this.rowCount = Math.max(count, 0);
   }

   public ColumnSpec[] getColumns() throws Exception {
      return this.rows;
   }

   public int getColumnCount() {
      return this.rows.length;
   }

   public boolean next() throws Exception {
      if (this.closed) {
         return false;
      } else if (this.cursor + 1 >= this.rowCount) {
         return false;
      } else {
         ++this.cursor;
         return true;
      }
   }

   public boolean previous() throws Exception {
      if (this.closed) {
         return false;
      } else if (this.cursor - 1 < 0) {
         // Moving back from row 0 lands before the first row and reports false.
         this.cursor = -1;
         return false;
      } else {
         --this.cursor;
         return true;
      }
   }

   public boolean absolute(int row) throws Exception {
      if (this.closed) {
         return false;
      } else if (row < 0) {
         this.cursor = -1;
         return true;
      } else if (row >= this.rowCount) {
         return false;
      } else {
         this.cursor = row;
         return true;
      }
   }

   public Object getValue(int index) throws Exception {
      if (this.closed) {
         return null;
      } else if (this.cursor >= 0 && this.cursor < this.rowCount) {
         if (index >= 0 && index < this.rows.length) {
            // only every third cell carries a value, the others are null
            if ((this.cursor + index) % 3 != 0) {
               return null;
            } else {
               ColumnSpec column = this.rows[index];
               // A null spec is treated as type 12 and named "C" plus the index.
               int type = column == null ? Types.VARCHAR : column.getDataType();
               String name = column != null && column.getColumnName() != null ? column.getColumnName() : "C" + index;
               return this.makeValue(type, name, this.cursor, index);
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public Object getValue(int index, int type) throws Exception {
      return this.getValue(index);
   }

   public int m() throws Exception {
      return 0;
   }

   public void close() throws Exception {
      this.closed = true;
   }

   public void setResultHandler(ResultHandler handler) {
   }

   // Unix milliseconds to .NET ticks (100 ns since 0001-01-01)
   private static long toTicks(long millis) {
      // 621355968000000000 is the tick count at the Unix epoch; millis 0 gives exactly that value.
      return millis * 10000L + 621355968000000000L;
   }

   protected Object makeValue(int type, String name, int row, int column) throws Exception {
      switch(type) {
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
         return row + column;
      case Types.BIGINT:
         // Example: row 3, column 2 gives 302.
         return row * 100L + column;
      case Types.BINARY:
         return StringUtils.at(name + "_R" + row);
      case Types.NUMERIC:
      case Types.DECIMAL:
         return new BigDecimal((row + 1) * 10 + column);
      case Types.FLOAT:
      case Types.DOUBLE:
         // Example: row 0, column 5 gives 1.5.
         return (double)(row + 1) + (double)column / 10.0;
      case Types.BOOLEAN:
         return (row + column) % 2 == 0;
      case Types.DATE:
         // Dates step one day per row from the current time.
         long dateMillis = System.currentTimeMillis() + row * 86400000L;
         DateTimeValue date = new DateTimeValue(toTicks(dateMillis));
         date.setKind(DateTimeValue.KIND_DATE);
         return date;
      case Types.TIME:
         long timeMillis = System.currentTimeMillis() + (row + column) * 1000L;
         DateTimeValue time = new DateTimeValue(toTicks(timeMillis));
         time.setKind(DateTimeValue.KIND_TIME);
         return time;
      case Types.TIMESTAMP:
         long timestampMillis = System.currentTimeMillis() + (row + column) * 1000L;
         return new DateTimeValue(toTicks(timestampMillis));
      default:
         return name + "_R" + row;
      }
   }
}
