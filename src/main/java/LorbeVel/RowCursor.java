package LorbeVel;

// Cursor over a block of rows of data.
public interface RowCursor {

  SqlValue getColumn(int index) throws ODataException;

  boolean hasNext() throws ODataException;

  /**
   * Releases the cursor's resources.
   */
  void close() throws ODataException;

}
