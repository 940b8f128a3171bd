package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An entity with a name, a value, child entities, attributes, properties and a table of rows.
 */
public class EntityDefinition {
	/**
	 * A table containing rows of string values.
	 */
	public static class TableRows {
		/**
		 * The rows of the table; each row contains zero or more field values.
		 */
		public Vector<Vector<String>> rows = new Vector<Vector<String>>();

		/**
		 * Adds the specified row to the table.
		 * 
		 * @param row The row to add
		 */
		public void addRow(Vector<String> row) {
			rows.add(row);
		}

		/**
		 * Searches for the specified value on all rows and fields.
		 * 
		 * @param value The value to search for.
		 * @return The list of matching rows.
		 */
		public Vector<Vector<String>> findRows(String value) {
			Vector<Vector<String>> results = new Vector<Vector<String>>();
			// A row is added at most once, even when several of its fields match. A null field
			// would throw here.
			for (Vector<String> x : rows) {
				for (String y : x) {
					if (y.equals(value)) {
						results.add(x);
						break;
					}
				}
			}
			return results;
		}
	}

	/**
	 * Indicates whether or not this is the root entity.
	 */
	public boolean isRoot = false;
	/**
	 * The name used by this entity.
	 */
	public String name = "";
	/**
	 * The value this entity represents.
	 */
	public String value = "";
	/**
	 * The text of this entity.
	 */
	public String text = "";
	/**
	 * The parent of this entity.
	 */
	public EntityDefinition parent = null;
	/**
	 * Indicates whether or not the entity is closed.
	 */
	public boolean closed = false;
	/**
	 * A list of child entities (if present).
	 */
	public Vector<EntityDefinition> children = null;
	/**
	 * A list of links (if present).
	 */
	public Vector<Annotation> links = null;
	/**
	 * A list of tags at this level.
	 */
	public Vector<String> tags = new Vector<String>();
	/**
	 * A table at this level.
	 */
	public TableRows table = new TableRows();
	/**
	 * A list of attributes of this entity.
	 */
	public Vector<ItemNameComparator> attributes = new Vector<ItemNameComparator>();
	/**
	 * A list of attributes that is sorted by their name, ignoring case.
	 */
	public TreeMap<String, ItemNameComparator> sortedAttributes = new TreeMap<String, ItemNameComparator>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * Properties of this entity stored as name-value pairs.
	 */
	public Hashtable<String, String> properties = new Hashtable<String, String>();
	/**
	 * A list of events of this entity.
	 */
	public Vector<NavigationProperty> events = new Vector<NavigationProperty>();
	/**
	 * A list of namespaces defined on this entity.
	 */
	public Hashtable<String, Vector<ParseState3>> namespaces = new Hashtable<String, Vector<ParseState3>>();
	/**
	 * A list of node-based relationships.
	 */
	public List<KeyedProperty> nodeList = new ArrayList<KeyedProperty>();
}
