package LorbeVel;

/**
 * Passes every scrolling call straight to the wrapped cursor; the base adapter sees the same
 * object as a ResultSet2.
 */
class DelegatingCursor extends LimitedResultSet implements ScrollableCursor
{
  private ScrollableCursor cursor;

  public DelegatingCursor(ScrollableCursor paramCursor, int paramInt)
  {
    // The cursor must also be a ResultSet2, otherwise this cast throws ClassCastException.
    super((ResultSet2)paramCursor, paramInt);

    cursor = paramCursor;
  }

  public boolean seek(int paramInt) throws Exception
  {
     return cursor.seek(paramInt);
  }

  public int getPosition() throws Exception
  {
    return cursor.getPosition();
  }

  public void setPosition(int paramInt) throws Exception
  {
     cursor.setPosition(paramInt);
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
