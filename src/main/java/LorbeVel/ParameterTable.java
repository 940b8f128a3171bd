package LorbeVel;

import java.util.Hashtable;

class ParameterTable
{
  private Hashtable<Integer, ResultSetCacheRow> entries;
  private DefaultValueConverter  scratch;

  public ParameterTable()
  {
    entries = new Hashtable<Integer, ResultSetCacheRow>();
  }

  public void put(int index, Object[] column)
  {
    // A null column is ignored and leaves any existing entry at that index in place.
    if (column != null)
    {
      if (contains(index))
        remove(index);

      // Each row keeps a reference back to this table, which supplies the shared converter from
      // getScratch().
      ResultSetCacheRow row = new ResultSetCacheRow(this, column);

      entries.put(index, row);
    }
  }

  public void remove(int index)
  {
    if (contains(index))
      entries.remove(index);
  }

  public boolean contains(int index)
  {
    if (entries.containsKey(index))
      return true;

    return false;
  }

  public ResultSetCacheRow get(int index)
  {
    if (contains(index))
      return entries.get(index);

    return null;
  }

  DefaultValueConverter getScratch()
  {
    // One converter is created lazily and reused for the table's lifetime, so rows sharing it must
    // not use it concurrently.
    if (scratch == null)
      scratch = new DefaultValueConverter();

    return scratch;
  }
}
