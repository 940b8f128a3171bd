package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An annotation from OData metadata: its term, its other attributes by name, the records it
 * holds and the members of an enum value it gives.
 */
public class Annotation {
	public String term;
	public Hashtable<String, String> attributes = new Hashtable<String, String>();
	public Vector<Record> records;
	public Vector<String> enumMembers;
}
