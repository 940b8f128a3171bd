package LorbeVel;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Comparator that orders entries by sortKey, ignoring case.
 */
public class PropertyRef
  implements Comparator
{
  public String label = "";
  public EntityDefinition value = null;
  public String sortKey;
  public boolean hidden;
  public Hashtable<String, String> attributes;
  public Hashtable<String, String> parameters;
  public Vector<Annotation> children;

  public PropertyRef()
  {
    this.sortKey = "";
    this.hidden = false;
    this.attributes = new Hashtable();
    this.parameters = new Hashtable();
    // children starts as null, not as an empty Vector, so callers must check for null.
    this.children = null;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    // Throws ClassCastException for an argument that is not a PropertyRef, and
    // NullPointerException when a sortKey is null.
    return ((PropertyRef) o1).sortKey.compareToIgnoreCase(((PropertyRef) o2).sortKey);
  }
}
