package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects annotation values by kind. Repeated values of the same kind are joined with commas.
 */
public class ParsedValues implements AnnotationHandler {
    public String property;
    public String values;
    public String types;
    public String propertyPath;
    public Vector<Record> records;
    public Hashtable<String, String> extras;
    public Vector<String> enumMembers = null;
    
    @Override
    public void setValue(String kind, String value, String qualifier) {
        switch (kind) {
        case "Property":
            property = value;
            break;
        case "PropertyPath":
            // The first value is stored as is and later ones are appended, e.g. "A" then "B" gives
            // "A,B".
            if (propertyPath == null) {
                propertyPath = value;
            }
            else {
                propertyPath += ("," + value);
            }
            break;
        case "String":
        case "Int":
        case "Bool":
            if (values == null) {
                values = value;
            }
            else {
                values += ("," + value);
            }
            
            // types stays parallel to values. Entry i names the kind of value i.
            if (types == null) {
                types = kind;
            }
            else {
                types += ("," + kind);
            }
            break;
        case "EnumMember":
            
            if (enumMembers == null) {
                enumMembers = new Vector<String>();
            }
            
            enumMembers.add(value);
            break;
        default:
            if (extras == null) {
                extras = new Hashtable<String, String>();
            }
            
            // For an unrecognised kind, a repeated key replaces the earlier value.
            extras.put(kind, value);
            break;
        }     
    }
}
