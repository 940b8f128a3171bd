package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Property of an OData entity or complex type: its Edm type name (type), the complex or enum
 * type it resolves to (complexType, null for Edm types), key and nullability, facets
 * (MaxLength, Precision, Scale), other attributes and annotations.
 */
public class PropertyDefinition extends ItemNameComparator {
  public String type = "";
  public ComplexType complexType = null;
  public boolean isKey = false;
  public boolean nullable = true;
  public boolean isCollection = false;
  /** False for properties of complex types. */
  public boolean isEntityProperty = true;
  public boolean sortable = true;
  public String maxLength;
  public int precision = -1;
  public int scale = -1;
  public Hashtable<String, String> attributes = new Hashtable<String, String>();
  public Vector<Annotation> annotations;
  /** The navigation property whose referential constraint names this property. */
  public NavigationProperty navigationProperty;
}
