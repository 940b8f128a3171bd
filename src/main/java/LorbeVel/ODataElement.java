package LorbeVel;

import java.util.Vector;

/**
 * A named structured type of OData metadata (a ComplexType, or an EnumType kept beside them): its
 * name and namespace, its base type, whether it is open, and its properties.
 */
public class ODataElement {
    public String name = "";
    public String namespace = "";
    public String baseType = "";
    public boolean isOpenType = false;
    public Vector<PropertyDefinition> properties = new Vector<PropertyDefinition>();
}
