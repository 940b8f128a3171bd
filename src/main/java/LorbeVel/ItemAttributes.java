package LorbeVel;

import java.util.HashMap;
import java.util.Vector;

/**
 * An attribute item backed by a <code>ResourceBrowser</code>.
 * 
 * @see AttributeItem
 */

public class ItemAttributes extends AttributeItem {
	ResourceBrowser store = null;
	public String itemName = "_dyntemp";

	public ItemAttributes(ResourceBrowser store) {
		this.store = store;
		this.itemName = store.getCatalogName();
	}

	private Object getValueAt(String name, int index) throws ODataException {
		Vector v = asVector(store.listResources(name));
		if (v == null)
			return null;

		// When more than one value is present, the caller must give an explicit index. A negative
		// index is ambiguous in that case.
		if (v.size() > 1 && index < 0) {
			throw new ODataException(
					"rsb:item",
					"More than one value is available for the attribute '"
							+ name
							+ "'. Please be explicit by using a name of the form attrname#1.");
		}

		if (index < 0)
			index = 0;

		// An index past the end yields null, not an exception.
		return index < v.size() ? v.get(index) : null;
	}

	@Override
	public String getValue(String name, boolean removeAttr, int index)
			throws ODataException {
		// Indexes here are 1-based. The value is converted to 0-based below, for example #2
		// becomes index 1.
		if (index <= 0) {
			throw new ODataException("rsb:item",
					"Attribute value index cannot be 0. Attribute value index start from 1.");
		}

		index--;
		Object oValue = getValueAt(name, index);
		if (oValue == null)
			return null;
		else
			return oValue.toString();
	}

	@Override
	public int countValues(String name, boolean removeAttr)
			throws ODataException {
        Vector v = store.listResources(name);

		if (v != null)
			return v.size();
		else
			return 0;
	}

	@Override
	public String getValue(String name, boolean removeAttr)
			throws ODataException {
		// Asks for the first value, index 1. This throws if more than one value exists.
		return getValue(name, removeAttr, 1);
	}

	/**
	 * Returns all of the values of the specified attribute.
	 * 
	 * @param name
	 *            Attribute name.
	 * @param removeAttr
	 *            Does nothing.
	 * 
	 * @return Vector of the values, or null if they cannot be read.
	 */
	@Override
	public Vector getValues(String name, boolean removeAttr) {
		try {
			// A read failure is reported as null, not as an empty vector.
			return asVector(store.listResources(name));
		} catch (ODataException oe) {
		}
		return null;
	}

	/**
	 * Sets the first of the given values.
	 * 
	 * @param values
	 *            Vector of values.
	 */
	@Override
	public void putValues(String name, Vector values) {
		if (values != null && values.size() > 0) {
			try {
				// Only the first element is stored, cast to String. Any other elements are
				// ignored.
				store.setPropertyValue(name, (String) values.elementAt(0));
			} catch (ODataException oe) {

			}
		}
	}

	@Override
	public void putAttribute(String name, String value) {
		try {
			store.setPropertyValue(name, value);
		} catch (ODataException oe) {

		}
	}
	
	@Override
	public void putExtraAttribute(String name, String value) {
	}

	@Override
	public void removeAttribute(String pattern, String valuePattern) {
	}

	/**
	 * Searches set for attributes matching a name pattern.
	 * 
	 * @param pattern
	 *            Attribute name pattern.
	 * @param docOnly
	 *            Ignored.
	 * 
	 * @return <code>Vector</code>.
	 */
	@Override
	public Vector matchNames(String pattern, boolean docOnly) {
		if (pattern == null)
			pattern = "*";
		
		String name[] = store.getPropertyNames(); 
		
		Vector result = new Vector ();
		// A null array of names gives an empty result.
		for (int i = 0; name != null && i < name.length; i++) {
			String item  = name[i];
			if (ItemUtils.matchesPattern(item,pattern))
				result.add (item);
		}

		return result;
	}

	@Override
	public boolean trySetValue(String name, String value) {
		try {
			this.store.setPropertyValue(name, value);
			return true;
		} catch (ODataException o) {
			return false;
		}
	}

	@Override
	public void addAttribute(String name, String value) throws ODataException {
		// instead of appending, it replaces the value completely.
		this.store.setPropertyValue(name, value);
	}

	@Override
	public void setAttribute(String name, String value) throws ODataException {
		throw new ODataException("rsb:item",
				"appendAttr operation is not supported by " + itemName);
	}

	@Override
	public String getAttribute(String name) {
		return null; // unsupported
	}

    @Override
    public void restrictTo(String names) throws ODataException {
        // A null value is set for the name pattern, which restricts the store through
        // setPropertyValue.
        store.setPropertyValue(names, null);
	}

	@Override
	public HashMap getAttributeMap() {
		return new HashMap();
	}

	private static Vector asVector(Vector obj) {
		return obj;
	}
}
