package LorbeVel;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An EntitySet or Singleton of an OData entity container: its name, the (qualified) name of its
 * entity type and, once resolved, that type; its other attributes, annotations and navigation
 * property bindings (navigation path to target entity set). Also compares two sets by name, so
 * a schema's entity sets can be sorted.
 */
public class SortableItem implements Comparator<SortableItem> {
  public String name;
  public String entityType;
  public EntityDefinition resolvedType;
  public boolean isSingleton;
  /** Set for sets that are not listed as tables of their own. */
  public boolean hidden;
  public Hashtable<String, String> attributes = new Hashtable<String, String>();
  public Hashtable<String, String> navigationBindings = new Hashtable<String, String>();
  public Vector<Annotation> annotations;

  @Override
  public int compare(SortableItem a, SortableItem b) {
    String x = a.name == null ? "" : a.name;
    String y = b.name == null ? "" : b.name;
    return x.compareToIgnoreCase(y);
  }
}
