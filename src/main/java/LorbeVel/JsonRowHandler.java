package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JsonRowHandler
  extends BaseRowHandler
{
  boolean jsonMode = false;
  boolean expectValue = true;
  Hashtable<String, String> pendingValues = new Hashtable();
  
  public JsonRowHandler(ConfigSession sess)
    throws ODataException
  {
    super(sess);
  }
  
  @Override
  public void setColumns(ArrayList<String> columns)
    throws ODataException
  {
    super.setColumns(columns);
    // With no columns requested the handler switches to json mode and gathers rows from discovered
    // paths.
    if (columns.size() == 0)
    {
      this.rowPaths.clear();
      this.jsonMode = true;
    }
  }
  
  @Override
  public void handleToken(String name)
  {
    if (this.error != null) {
      return;
    }
    try
    {
      // Only in json mode; the base handler always sees the token afterwards.
      if (this.jsonMode) {
        if ((this.level == this.rowLevel) && 
          (name.equals("json")))
        {
          this.row.addColumn("/json");
          if (!this.rowPaths.contains("/json")) {
            this.rowPaths.add("/json");
          }
          this.expectValue = false;
        }
        else if ((this.expectValue) && 
          (name.equals("json")))
        {
          this.row.addColumn("/json");
        }
        else if (name.equals("{"))
        {
          // An object opened directly inside an array starts a new row; needs at least two tokens
          // on the stack.
          int pos = this.tokens.size() - 2;
          if (this.tokens.get(pos).equals("["))
          {
            if (this.expectValue)
            {
              this.row.newRow();
              // Values buffered before the row began are written into the new row.
              flushPendingValues();
            }
            // The first object of an empty result does not register its path.
            if ((this.rowCount != 0) || (!this.row.isEmpty()))
            {
              String rootPath = this.currentPath.toString();
              if (!this.rowPaths.contains(rootPath)) {
                this.rowPaths.add(rootPath);
              }
            }
            this.expectValue = false;
          }
        }
      }
      super.handleToken(name);
    }
    catch (Exception ex)
    {
      this.error = ex;
    }
  }
  
  @Override
  protected void handleValue(String value)
    throws ODataException
  {
    // Values met before the row's object are buffered so flushPendingValues can place them in the next
    // row.
    if ((this.jsonMode) && (this.expectValue) && (this.currentValue != null))
    {
      String path = this.currentPath.toString();
      if ((this.useColumnTypes) && (this.columnTypes.containsKey(path))) {
        this.pendingValues.put(path, this.currentValue);
      } else if ((this.collectAll) && (this.row.isEmpty())) {
        this.pendingValues.put(path, this.currentValue);
      }
    }
    super.handleValue(value);
  }
  
  private void flushPendingValues()
    throws ODataException
  {
    Enumeration<String> keys = this.pendingValues.keys();
    while (keys.hasMoreElements())
    {
      String key = keys.nextElement();
      // Typed columns keep their declared type; others are stored as plain strings.
      if ((this.useColumnTypes) && (this.columnTypes.containsKey(key))) {
        this.row.putTyped(key, this.columnTypes.get(key), this.pendingValues.get(key));
      } else {
        this.row.put(key, this.pendingValues.get(key));
      }
    }
    this.pendingValues.clear();
  }
  
  /**
   * Returns null when the column is unknown, the row is empty or the index lies past the values; a
   * list value yields its first element.
   */
  public String getColumnValue(String name)
  {
    if (!this.row.getColumnIndexes().containsKey(name)) {
      return null;
    }
    Vector<?> fv = this.row.getValues();
    if (fv.size() <= 0) {
      return null;
    }
    int idx = this.row.getColumnIndexes().get(name).intValue();
    if (idx >= fv.size()) {
      return null;
    }
    if ((fv.get(idx) instanceof Vector)) {
      return (String)((Vector)fv.get(idx)).get(0);
    }
    return (String)fv.get(idx);
  }
}
