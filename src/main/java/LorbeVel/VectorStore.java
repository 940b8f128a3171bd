package LorbeVel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The store of a vector based item: each attribute name maps to the vector of its values, in the
 * order they were added. Names of a store that is not case sensitive are kept in normalized case.
 * The store also carries the item's own value list.
 */
public class VectorStore {
	private HashMap attributes = new java.util.LinkedHashMap();
	private Vector values = new Vector();
	private boolean caseSensitive;

	public VectorStore(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/** A copy with its own map and value vectors; the values themselves are shared strings. */
	public static VectorStore deepCopy(VectorStore other) {
		if (other == null)
			return null;
		VectorStore copy = new VectorStore(other.caseSensitive);
		for (Iterator it = other.attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			copy.attributes.put(e.getKey(), e.getValue() == null ? null : new Vector((Vector) e.getValue()));
		}
		copy.values = new Vector(other.values);
		return copy;
	}

	private String key(String name) {
		return caseSensitive || name == null ? name : PathUtil.normalizeCase(name);
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Switching to case-insensitive is refused once names exist, as with RsbItem. */
	public void setCaseSensitive(boolean toCaseSensitive) throws ODataException {
		if (!toCaseSensitive && caseSensitive && attributes.size() > 0)
			throw new ODataException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
		this.caseSensitive = toCaseSensitive;
	}

	/**
	 * Adds a value to the values of the name ("name#" adds to name too); a name of the form
	 * "name#n" (as FeedItemWrapper writes an indexed value) sets the n-th value of name instead.
	 * A null added is no value, as in RsbItem, where a name with only a null counts none.
	 */
	public void addValue(String name, String value) {
		int hash = name == null ? -1 : name.lastIndexOf('#');
		int position = -1;
		if (hash > 0 && name.substring(hash + 1).chars().allMatch(Character::isDigit)) {
			position = hash < name.length() - 1 ? Integer.parseInt(name.substring(hash + 1)) - 1 : -1;
			name = name.substring(0, hash);
		}
		String k = key(name);
		Vector v = (Vector) attributes.get(k);
		if (v == null) {
			v = new Vector();
			attributes.put(k, v);
		}
		if (position < 0) {
			if (value != null)
				v.addElement(value);
			return;
		}
		while (v.size() <= position)
			v.addElement(null);
		v.set(position, value);
	}

	/**
	 * Stores a value of the name: with checkExisting, only when the name has no value yet (false
	 * is returned otherwise); else it is added to its values.
	 */
	public boolean storeValue(String name, String value, boolean checkExisting) {
		if (checkExisting) {
			Vector v = getValuesByName(name);
			if (v != null && v.size() > 0)
				return false;
		}
		addValue(name, value);
		return true;
	}

	/** Makes value the only value of the name ("name#" and "name#n" are added as addValue adds them). */
	public void putValue(String name, String value) {
		int hash = name == null ? -1 : name.lastIndexOf('#');
		if (hash > 0 && name.substring(hash + 1).chars().allMatch(Character::isDigit)) {
			addValue(name, value);
			return;
		}
		Vector v = new Vector();
		v.addElement(value);
		attributes.put(key(name), v);
	}

	/** Makes values the values of the name; null removes the name. */
	public void putValues(String name, Vector values) {
		if (values == null)
			attributes.remove(key(name));
		else
			attributes.put(key(name), values);
	}

	/** The values of the name, or null when it has none. */
	public Vector getValuesByName(String name) {
		if (name == null)
			return null;
		Vector v = (Vector) attributes.get(name);
		if (v == null && !caseSensitive)
			v = (Vector) attributes.get(PathUtil.normalizeCase(name));
		return v;
	}

	/**
	 * One value of the name: position n, or with a negative position its only value (an error when
	 * it has several); null past the last value.
	 */
	public Object getIndexedValue(String name, int position) throws ODataException {
		Vector v = getValuesByName(name);
		if (v == null)
			return null;
		if (position < 0) {
			if (v.size() > 1)
				throw new ODataException("rsb:item", "More than one value is available for the attribute '" + name + "'. Please be explicit by using a name of the form attrname#1.");
			position = 0;
		}
		return position < v.size() ? v.elementAt(position) : null;
	}

	/** Drops the values of the listed names (null: of every name), keeping the names. */
	public void clearNamedValues(Vector names) {
		if (names == null) {
			for (Iterator it = attributes.values().iterator(); it.hasNext();) {
				Vector v = (Vector) it.next();
				if (v != null)
					v.clear();
			}
			return;
		}
		for (int i = 0; i < names.size(); i++) {
			Vector v = getValuesByName((String) names.elementAt(i));
			if (v != null)
				v.clear();
		}
	}

	/** The names mapped to their value vectors. */
	public HashMap getAttributes() {
		return attributes;
	}

	/** Takes the names and values of the map, each value vector copied. */
	public void setAttributes(HashMap map) {
		attributes = new java.util.LinkedHashMap();
		if (map == null)
			return;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			attributes.put(key((String) e.getKey()), e.getValue() == null ? null : new Vector((Vector) e.getValue()));
		}
	}

	public Vector getValues() {
		return values;
	}

	public void setValues(Vector values) {
		this.values = values == null ? new Vector() : values;
	}

	/** Takes every name of the other store with its values, replacing the values of names already here. */
	public void copyFrom(VectorStore other) {
		if (other == null)
			return;
		for (Iterator it = other.attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			attributes.put(key((String) e.getKey()), e.getValue() == null ? null : new Vector((Vector) e.getValue()));
		}
	}

	/**
	 * Adds the names that match the key to matchNames, as RsbItem does: a name "scope:name" has
	 * its scope matched against the key's source pattern (or must have none) and its name against
	 * the key's pattern (as a glob for wildcard keys).
	 */
	public void addMatchingNames(KeyInfo2 ki, HashMap matchNames, boolean checkForKids) {
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			String qName = (String) it.next();
			Vector v = (Vector) attributes.get(qName);
			if (v == null || v.isEmpty())
				continue;
			String scope = "";
			String local = qName;
			int colon = qName.indexOf(':');
			int at = qName.indexOf('@');
			if (colon != -1 && !(at >= 0 && colon > at)) {
				scope = qName.substring(0, colon);
				local = qName.substring(colon + 1);
			}
			boolean scopeMatches = ki.source != null ? GlobMatcher.matches(scope, ki.source)
				: scope.equals("") || "*".equals(ki.passphrase);
			boolean nameMatches = false;
			if (ki.passphrase != null)
				nameMatches = ki.hasPrivate ? GlobMatcher.matches(local, ki.passphrase) : ki.passphrase.equals(local);
			if (scopeMatches && nameMatches && !ki.isPublic)
				matchNames.put(qName, "");
		}
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (Enumeration e = ItemUtils.keys(attributes); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			buff.append(name).append("=").append(attributes.get(name)).append("\r\n");
		}
		return buff.toString();
	}
}
