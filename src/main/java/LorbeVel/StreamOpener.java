package LorbeVel;

import java.io.InputStream;

public interface StreamOpener {
   /**
    * Opens the data of one column.
    */
   InputStream openStream(Connection2 connection, ColumnSpec column, Parameters properties) throws Exception;
}
