package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An entity type from OData metadata: its name and namespace, base type, keys, properties,
 * navigation properties, constraints and annotations.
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
	 * Whether the entity type is abstract.
	 */
	public boolean isAbstract = false;
	/**
	 * The name used by this entity.
	 */
	public String name = "";
	/**
	 * The qualified name of the base type, empty when there is none.
	 */
	public String baseType = "";
	/**
	 * The namespace of the schema the entity type is declared in.
	 */
	public String namespace = "";
	/**
	 * The base entity type, once it is resolved.
	 */
	public EntityDefinition baseEntity = null;
	/**
	 * Whether the entity is a media entity (it has a stream).
	 */
	public boolean hasStream = false;
	/**
	 * The entity types derived from this one (if present).
	 */
	public Vector<EntityDefinition> subTypes = null;
	/**
	 * The annotations of this entity (if present).
	 */
	public Vector<Annotation> annotations = null;
	/**
	 * The qualified names of the key properties.
	 */
	public Vector<String> keys = new Vector<String>();
	/**
	 * The alternate keys, one row of property names per key.
	 */
	public TableRows alternateKeys = new TableRows();
	/**
	 * The properties of this entity.
	 */
	public Vector<PropertyDefinition> properties = new Vector<PropertyDefinition>();
	/**
	 * The properties by name, ignoring case.
	 */
	public TreeMap<String, PropertyDefinition> propertyMap = new TreeMap<String, PropertyDefinition>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * Other attributes of this entity stored as name-value pairs.
	 */
	public Hashtable<String, String> attributes = new Hashtable<String, String>();
	/**
	 * The navigation properties of this entity.
	 */
	public Vector<NavigationProperty> navigationProperties = new Vector<NavigationProperty>();
	/**
	 * The referential constraints of this entity, by property.
	 */
	public Hashtable<String, Vector<ParseState3>> referentialConstraints = new Hashtable<String, Vector<ParseState3>>();
	/**
	 * The columns used to check for changes by time.
	 */
	public List<KeyedProperty> timeCheckColumns = new ArrayList<KeyedProperty>();
}
