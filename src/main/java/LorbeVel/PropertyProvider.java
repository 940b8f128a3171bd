package LorbeVel;

import java.util.Vector;

/**
 * An item whose values are computed instead of stored (e.g. "_about", "_log"): reads and writes of
 * its attributes go to getValue, setValue and getKeys.
 */
abstract class PropertyProvider extends AttributeItem {

	public abstract String getValue(String key, boolean checkForKids);

	public abstract void setValue(String key, String value);

	/** The keys matching the pattern. */
	public abstract Vector getKeys(String pattern, boolean checkForKids);

	/** The provider itself: its values are computed, so a subset has the same ones. */
	@Override
	public AttributeItem subset(String pattern, boolean minus) {
		return this;
	}

	@Override
	public String getValue(String name) {
		return getValue(name, false);
	}

	@Override
	public String getFirstValue(String name, boolean checkForKids) {
		return getValue(name, checkForKids);
	}

	@Override
	public Vector matchNames(String name, boolean checkForKids) {
		return getKeys(name, checkForKids);
	}

	@Override
	public String getAttribute(String name) {
		return getValue(name, false);
	}

	@Override
	public void putAttribute(String name, String value) {
		setValue(name, value);
	}

	@Override
	public void setAttribute(String name, String value) {
		setValue(name, value);
	}
}
