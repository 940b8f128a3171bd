package LorbeVel;

import java.util.Comparator;

/**
 * Forwards index metadata to the wrapped index, but reports the column count from the adaptive
 * threshold, which starts at the delegate's count.
 */
class DelegatingIndex extends AdaptiveThreshold implements Index
{
  private final Index delegate;

  DelegatingIndex( Index delegate )
  {
    super( delegate.getColumnCount() );
    this.delegate = delegate;
  }

  public ResultCodec getColumns()
  {
    return delegate.getColumns();
  }

  public SortRunStore getStatistics()
  {
    return delegate.getStatistics();
  }

  public Comparator<IndexRow> getComparator()
  {
    return delegate.getComparator();
  }

  public CancelFlag getRange()
  {
    return delegate.getRange();
  }

  public int getColumnCount()
  {
    return getThreshold();
  }
}
