package LorbeVel;

/**
 * Passes every scrolling call straight to the wrapped cursor; the base adapter sees the same
 * object as a ResultSet2.
 */
class DelegatingCursor extends LimitedResultSet implements ScrollableCursor
{
  private ScrollableCursor cursor;

  public DelegatingCursor(ScrollableCursor source, int limit)
  {
    // The cursor must also be a ResultSet2, otherwise this cast throws ClassCastException.
    super((ResultSet2)source, limit);

    cursor = source;
  }

  public boolean seek(int row) throws Exception
  {
     return cursor.seek(row);
  }

  public int getPosition() throws Exception
  {
    return cursor.getPosition();
  }

  public void setPosition(int row) throws Exception
  {
     cursor.setPosition(row);
  }

  public int getRowCount() throws Exception
  {
    return cursor.getRowCount();
  }

  public boolean isAtStart() throws Exception
  {
    return cursor.isAtStart();
  }

  public boolean isAtEnd() throws Exception
  {
    return cursor.isAtEnd();
  }

  /**
   * Always true, whatever the wrapped cursor reports.
   */
  public boolean isScrollable()
  {
     return true;
  }
}
