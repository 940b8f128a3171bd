package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * A list of metadata items (tables, procedure parameters) found by position or by name, whose
 * fields are read by field name. Subclasses name their items and fields and say how an invalid
 * index or name fails (with E, the exception their lookups throw).
 */
abstract class NamedItemList<E extends ConnectorException> implements Comparator<Object> {
	protected ArrayList<Object> items;

	protected NamedItemList(Object[] items) {
		this.items = new ArrayList<Object>(Arrays.asList(items == null ? new Object[0] : items));
	}

	public int getCount() {
		return this.items.size();
	}

	public int size() {
		return getCount();
	}

	public Object getItem(int index) throws E {
		if (index < 0 || index >= getCount()) {
			throwInvalidIndex(index);
		}
		return this.items.get(index);
	}

	/** The item whose name equals name, ignoring case. */
	public Object getItemByName(String name) throws E {
		for (Object item : this.items) {
			if (name != null && name.equalsIgnoreCase(getItemName(item))) {
				return item;
			}
		}
		throwInvalidName(name);
		return null;
	}

	public String getFieldValue(int index, String fieldName) throws E {
		return getItemFieldValue(getItem(index), fieldName);
	}

	public String getFieldValueByName(String name, String fieldName) throws E {
		return getItemFieldValue(getItemByName(name), fieldName);
	}

	public String getAttribute(int index, String attributeName) throws E {
		return getFieldValue(index, attributeName);
	}

	public String getAttributeByName(String name, String attributeName) throws E {
		return getFieldValueByName(name, attributeName);
	}

	/** Orders items by name. */
	@Override
	public int compare(Object a, Object b) {
		return compareNames(getItemName(a), getItemName(b));
	}

	/** Compares names ignoring case; a null name sorts first and two nulls are equal. */
	protected int compareNames(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}

	/**
	 * Whether the field of the item matches a SQL LIKE pattern ('%' any run, '_' one character,
	 * '\' escapes), ignoring case; a null pattern matches every item.
	 */
	protected boolean matchesObject(Object item, int index, String pattern, String fieldName) {
		if (pattern == null) {
			return true;
		}
		String value = getItemFieldValue(item, fieldName);
		if (value == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	/** The name of the item; a subclass overrides this or getObjectName. */
	protected String getItemName(Object item) {
		return getObjectName(item);
	}

	protected String getObjectName(Object item) {
		return getItemName(item);
	}

	/** The named field of the item; a subclass overrides this or getObjectAttribute. */
	protected String getItemFieldValue(Object item, String fieldName) {
		return getObjectAttribute(item, fieldName);
	}

	protected String getObjectAttribute(Object item, String fieldName) {
		return getItemFieldValue(item, fieldName);
	}

	protected abstract void throwInvalidIndex(int index) throws E;

	protected abstract void throwInvalidName(String name) throws E;
}
