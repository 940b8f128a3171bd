package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An annotation from OData metadata: its term, its other attributes by name, the records it
 * holds and the members of an enum value it gives.
 */
public class Annotation implements AnnotationHandler {
	public String term;
	public Hashtable<String, String> attributes = new Hashtable<String, String>();
	public Vector<Record> records;
	public Vector<String> enumMembers;

	/** An attribute of the annotation element: its Term, or another attribute kept by name. */
	@Override
	public void setValue(String kind, String value, String qualifier) {
		if ("Term".equals(kind)) {
			this.term = value;
		} else if (kind != null && value != null) {
			this.attributes.put(kind, value);
		}
	}
}
