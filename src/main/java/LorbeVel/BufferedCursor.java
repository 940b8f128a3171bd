package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Decorator on top of BaseCursor that reads batches from a PageProvider and
 * can keep their locators in a Window so the cursor can be rewound.
 */
public class BufferedCursor extends BaseCursor
{
  // The underlying source of raw input items
  private PageProvider source;

  // Handlers notified before each pull from the source; cleared on close()
  private List<FetchListener> callbacks;

  // Index of the current batch
  private int position;

  // Number of rows in the batches before the current one
  private int prefetchOffset;

  // Buffer of batch locators, set once buffering is started
  private Window window;

  /**
   * The cursor starts on batch 0 with no earlier rows; buffering stays off until startBuffering is
   * called with a positive size.
   */
  public BufferedCursor(ConnectionContext2 ctx, PageProvider source, AbstractResultSet base)
  {
    super(ctx, base);
    this.source = source;	
    this.position = 0;
    this.prefetchOffset = 0;
    this.callbacks = new ArrayList<FetchListener>();
  }

  /**
   * Starts buffering the locators of the batches read from the source
   */
  public void startBuffering(int item) throws Exception
  {
    // Zero or a negative size leaves window null, so rewind and absolute(-1) only work before the
    // first extra batch is read.
    if (item > 0)
    {
      // Tell the ResultSetBase to store locators while moving forward
      ((AbstractResultSet)inner).setLazyLoad(true);

      // Initialize buffer
      window = new Window(item);
      // The current batch is stored first, so window item 0 is always the batch that rewind
      // returns to.
      window.append(((AbstractResultSet)inner).getLocator());
    }
  }

  @Override
  public boolean next() throws Exception
  {
    if (inner.next()) return true;
    else return advanceRow();
  }

  /**
   * @see BaseCursor#absolute(int)
   */
  @Override
  public boolean absolute(int index) throws Exception
  {
    // Index -1 means "before the first row of the whole result", not of the current batch.
    if (index == -1)
    {
      if (window != null && window.getItemCount() > 0)
      {
        return rewind();
      }
      else if (position > 0)
      {
        // Not scrollable and beyond the first batch
        return false;
      }
      else
      {
        // No need to scroll backwards, we haven't scrolled forwards
        prefetchOffset = 0;
        // Still on batch 0, so moving the inner set before its first row is enough.
        return inner.absolute(-1);
      }
    }

    // Rows of earlier batches can no longer be reached
    if (index < prefetchOffset)
    {
      // The allowed range covers only the current batch, e.g. with 20 earlier rows and 10 current
      // rows it is 20 to 29.
      throw ErrorFactory5.create(ErrorCategory.CORE, "Index out of range: The index must be between {0} and {1}.",prefetchOffset,prefetchOffset + ((BaseCursor)inner).getRowCount() - 1);
    }

    // Converts a global row index to one inside the current batch, e.g. 25 - 20 = 5.
    int item = index - prefetchOffset;

    return inner.absolute(item);
  }

  @Override
  public void addResultHandler(FetchListener handler)
  {
    // Null and duplicate handlers are ignored, so each handler is told once per fetch.
    if (handler != null && !callbacks.contains(handler))
    {
      callbacks.add(handler);
    }
  }

  @Override
  public void close() throws Exception
  {
    if (!closed)
    {
      // Buffered state is reset before the source closes, and a failing source close is only
      // logged so super.close() still runs.
      if (window != null) window.clear();
      callbacks.clear();
      position = 0;
      prefetchOffset = 0;
      if (source != null)
      {
        try
        {
          source.close();
        }
        catch (Exception e)
        {
          logger.log(1,LogCategory.GENERAL.withLabel("Warning"),StringUtils.getMessage(e));
        }
      }
      
      super.close();
    }
  }
  
  @Override
  public int getType()
  {
    return inner.getType();
  }

  @Override
  public ColumnSpec[] getColumns() throws Exception
  {
    return inner.getColumns();
  }

  @Override
  public int getRow() throws Exception
  {
    // Global row number, e.g. row 3 of a batch after 20 earlier rows gives 23.
    return prefetchOffset + ((AbstractResultSet)inner).getRowIndex();
  }

  @Override
  public boolean moveTo(int i) throws Exception
  {
    // i is an index inside the current batch; -1 places the cursor before its first row.
    if (i >= -1 && i < getWindowRowCount())
    {
      inner.absolute(i);
      return true;
    }
    return false;
  }

  @Override
  public int getWindowRowCount() throws Exception
  {
    return ((AbstractResultSet)inner).getRowCount();
  }

  @Override
  public void setBufferSize(int size) throws Exception
  {
    if (window != null)
    {
      window.setWindowSize(size);
    }
  }

  @Override
  public int getBufferSize() throws Exception
  {
    if (window != null)
    {
      return window.getWindowSize();
    }

    return 0;
  }

  /**
   * @see BaseCursor#rewind()
   */
  @Override
  public boolean rewind() throws Exception
  {
    // Rewinding only works while no locator has left the window, because item 0 must still be the
    // first batch.
    if (window != null && window.getCommitted() == 0)
    {
      // Is still within the buffer
      Object item = window.getItem(0);
      ((AbstractResultSet)inner).resetState(item);
      position = 0;
      prefetchOffset = 0;
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * @see BaseCursor#nextBatch()
   */
  @Override
  public boolean nextBatch() throws Exception
  {
    return advanceRow();
  }

  /**
   * BufferedCursor supports moving back to the first batch while it is still within the Window.
   */
  @Override
  public boolean isScrollable()
  {
    return true;
  }

  public PageProvider getSource()
  {
    return source;
  }

  private boolean advanceRow() throws Exception
  {
    // The position moves forward before the buffer check, so position matches the index of the
    // batch about to be bound.
    position++;

    AbstractResultSet rs = (AbstractResultSet)inner;

    if (window != null && position < window.getItemCount())
    {
      // We're still within the buffer; as in the fetch branch, the rows of the finished batch are
      // added before the new one is bound.
      prefetchOffset += rs.getRowCount();
      rs.resetState(window.getItem(position));

      return inner.next();
    }
    else
    {
      // Retrieve some more data from the source
      Object item = fetchFromSource();

      if (item == null) return false;
      else
      {
        // Add the rows of the finished batch before binding the new one
        prefetchOffset += rs.getRowCount();
        // The new batch is bound only after the rows of the finished batch are counted, so
        // prefetchOffset stays right.
        rs.bindValue(item);

      // The new batch is empty, so try the next one
      if (!rs.next()) return advanceRow();

        // Remember the new batch; older ones may leave the window
        if (window != null) window.append(((AbstractResultSet)inner).getLocator());

        return true;
      }
    }
  }

  private Object fetchFromSource() throws Exception
  {
    if (source != null)
    {
      try
      {
        if (source.hasNext())
        {
          // Handlers run only when the source has more data, and always before the item is pulled.
          for (int i=0;i<callbacks.size();i++) callbacks.get(i).onFetch(this);
		  if(source instanceof ObjectPageProvider)
		  {
			return ((ObjectPageProvider)source).nextObject();
		  }
		  else
		  {
          return source.next();
		  }
        }
        else
        {
          return null;
        }
      }
      catch (Exception e)
      {
        // Source errors are logged and then rethrown wrapped, so callers see an ErrorFactory5
        // exception.
        if (logger != null) logger.log(0,LogCategory.DATA_SOURCE,e);
        throw ErrorFactory5.wrap(e);
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Keeps batch locators in order; committed counts the leading items that have passed beyond the
   * window size.
   */
  class Window
  {
    // Items in the buffer
    private List<Object> items;

    // Number of items in current window
    private int windowSize;

    // Expired items, below starting position of window
    private int committed;

    public Window(int size)
    {
      this.windowSize = size;
      this.items = new ArrayList<Object>();
      this.committed = 0;
    }

    public int getCommitted()
    {
      return committed;
    }

    public void setWindowSize(int windowSize)
    {
      this.windowSize = windowSize;
      commitWindow();
    }

    public int getWindowSize()
    {
      return windowSize;
    }

    public void append(Object obj)
    {
      items.add(obj);
      commitWindow();
    }

    public Object getItem(int index)
    {
      return items.get(index);
    }

    public int getItemCount()
    {
      return items.size();
    }

    private void commitWindow()
    {
      // A size of zero or less turns off committing, so no item ever expires.
      if (windowSize <= 0) return;

      // Commit windows
      for (int i=committed;i<(getItemCount() - windowSize);i++)
      {
        committed = i + 1;
      }
    }

    public void clear()
    {
      // committed is reset along with the items, so a cleared window can rewind again.
      items.clear();
      committed = 0;
    }
  }

}
