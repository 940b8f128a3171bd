package LorbeVel;

import java.util.Comparator;

/**
 * Forwards the sort context of the wrapped one, but reports the batch size from the adaptive
 * threshold, which starts at the delegate's.
 */
class DelegatingIndex extends AdaptiveThreshold implements SortContext
{
  private final SortContext delegate;

  DelegatingIndex( SortContext delegate )
  {
    super( delegate.getThreshold() );
    this.delegate = delegate;
  }

  public ResultCodec getStore()
  {
    return delegate.getStore();
  }

  public SortRunStore getEncryptor()
  {
    return delegate.getEncryptor();
  }

  public Comparator<Row> getComparator()
  {
    return delegate.getComparator();
  }

  public CancelFlag getListener()
  {
    return delegate.getListener();
  }

  public int getThreshold()
  {
    return super.getThreshold();
  }

  /** The adaptive threshold decides when a batch is full, and starts again after each run. */
  public boolean isAboveThreshold( int count )
  {
    return shouldFlush( count );
  }

  public void flush() throws Exception
  {
    start();
  }
}
