package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An Annotations element of OData metadata: the target the annotations apply to, its optional
 * qualifier, other attributes, and the annotations it holds.
 */
public class TargetQualifier implements AnnotationHandler {
  public String target;
  public String qualifier;
  public Hashtable<String, String> attributes = new Hashtable<String, String>();
  public Vector<Annotation> annotations;

  @Override
  public void setValue(String kind, String value, String path) {
    if ("Target".equals(kind)) {
      target = value;
    } else if ("Qualifier".equals(kind)) {
      qualifier = value;
    } else {
      attributes.put(kind, value);
    }
  }
}
