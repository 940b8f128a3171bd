package LorbeVel;

import java.util.ArrayList;
import java.util.List;

// Reads rows from the source in batches and hands each row to the registered listeners.
class BatchIterator extends BufferedRows implements BatchSource{

  private List<RowReceiver> listeners;
  private List<RowReceiver> pool = new ArrayList<RowReceiver>();
  private ExecSettings options;
  
  BatchIterator(int capacity, ResultSet2 source, ValueConverter context, ExecSettings options) {
    super(source, context, false);
    this.options = options;
    // Fills the pool ahead of time with capacity receivers. Zero or a negative capacity leaves it
    // empty.
    while (capacity-- > 0) {
      WrappedCallable r = new WrappedCallable(this);
      pool.add(r);
    }
  }
  
  /**
   * Reads up to one batch of rows, gives each row its own new array, and passes it to every
   * listener. Returns false only when no row was read.
   */
  private boolean fetchRows() throws Exception {
    ColumnSpec[] cols = getColumns();
    int max = batchSize();
    int index = 0;
    while (index < max && getSource().next()) {
      ++index;
      Object[] values = new Object[cols.length];
      for (int x = 0; x < cols.length; x++)
        values[x] = getSource().getValue(x);
      if (listeners != null)
        for (RowReceiver r : listeners)
          r.receive(values);
    }
    return index > 0;
  }
  
  @Override
  public int batchSize() throws Exception {
    // A positive batch size from the source takes precedence over the configured default.
    int size = InListFilter.wrapResult(getSource());
    return size > 0 ? size : options.getBatchSize();
  }
  
  @Override
  public boolean advance() throws Exception {
    return fetchRows();
  }
  
  @Override
  public Object getValue(int columnIndex) throws Exception {
    return null;
  }
  
  @Override
  public Object getValue(int rowIndex, int colIndex) throws Exception {
    return null;
  }

  @Override
  public ValueConverter getConverter() {
    return this.context;
  }
  
  @Override
  public RowReceiver acquireRow(String sql) throws Exception {
    // Reuses the most recent pooled receiver, or creates a new one once the pool is empty.
    RowReceiver callable = null;
    if (pool.size() > 0) {
      callable = pool.get(pool.size() - 1);
      pool.remove(pool.size() - 1);
    } else {
      callable = new WrappedCallable(this);
    }
    callable.prepare(sql);
    return callable;
  }
  
  @Override
  public void addListener(RowReceiver newListener) {
    if (listeners == null)
      listeners = new ArrayList<>();
    listeners.add(newListener);
  }
  
}
