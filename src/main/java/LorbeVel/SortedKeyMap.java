package LorbeVel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

class SortedKeyMap extends TreeMap<Row, Object>  implements Row {

  private static Object PRESENT_MARKER = new Object();

  private int typeCode;
  private QueryContext3 valueContext;

  public SortedKeyMap(int typeCode, QueryContext3 vc) {
    super(new KeyComparator(vc));
    this.typeCode = typeCode;
    valueContext = vc;
  }

  public Object getValue() {
    return null;
  }

  public void setValue(Object value) {}

  public int getDefaultTypeCode() {
    return DialectConstants.types.string.getCode();
  }

  public int getInvalidCode() {
    return -99;
  }

  public int compareKey(Row key, QueryContext3 cc) {
    return 0;
  }

  public void setCached(Object value) {}

  public boolean containsNormalized(Row key) {
    // For type code 12 a non-null key is converted to its indexed form first, so lookups match
    // keys stored in that form; null keys are looked up as given.
    if (typeCode == 12 && !key.isNull()) {
      key = new IndexedValue2(key.getValue());
    }
    return containsKey(key);
  }

  public boolean addKey(Row key) {
    if (containsNormalized(key)) return false;
    if (typeCode == 12 && !key.isNull()) {
      key = new IndexedValue2(key.getValue());
    }
    // The value is only a presence marker, so the map behaves as a sorted set of keys.
    put(key, PRESENT_MARKER);
    return true;
  }

  // True only when the map holds exactly one key and that key is null
  @Override
  public boolean isNull() {
    boolean singleKeyFound = size() == 1;
    Iterator i = keySet().iterator();
    if (i.hasNext()) {
      Row key = (Row) i.next();
      return singleKeyFound && key.isNull();
    }
    return false;
  }

  public boolean firstKeyIsNull() {
    Iterator i = keySet().iterator();
    if (i.hasNext()) {
      return ((Row) i.next()).isNull();
    }
    return false;
  }

  public static class KeyComparator implements Comparator {

    private QueryContext3 valueContext;

    public KeyComparator(QueryContext3 vc) {
      valueContext = vc;
    }

    public int compareKeys(Row key1, Row key2) {
      // Null keys sort before all non-null keys and equal each other; the extremes are returned
      // directly rather than by subtracting anything, so no sign overflow occurs.
      return key1.isNull() 
        ? (key2.isNull() ? 0 : Integer.MIN_VALUE + 1)
        : (key2.isNull() ? Integer.MAX_VALUE 
                         : key1.compareKey(key2, valueContext));
    }

    /**
     * Every key must implement Row, otherwise the cast throws ClassCastException.
     */
    public int compare(Object a, Object b) {
      return compareKeys((Row) a, (Row) b);
    }

  }

}
