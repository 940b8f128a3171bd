package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component whose settings are kept by name: each setter stores its value, and config sets
 * ("Name=Value") or reads ("Name") them by the same names (case is ignored). Settings it does
 * not have are refused as unknown.
 */
class SettingsEngine extends ConfigurableProcessor {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	/**
	 * @param listener the wrapper the component reports to (subclasses keep the type they report to)
	 * @param owner    the object the component was made for
	 */
	public SettingsEngine(Object listener, Object owner) {
		super(owner);
	}

	/** A component made on its own, reporting to no listener. */
	public SettingsEngine() {
		this(null, null);
	}

	/** Stores a setting under its name; null is kept as "". */
	protected void set(String name, Object value) {
		settings.put(name, value == null ? "" : String.valueOf(value));
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (token.nameEquals(e.getKey())) {
				if (token.isValueless()) {
					return e.getValue();
				}
				e.setValue(token.getValue());
				return "";
			}
		}
		return super.configure(token);
	}

	public void setActive(boolean value) throws SshException {
		set("Active", value);
	}

	public void setName(String value) throws SshException {
		set("Name", value);
	}

	public void setAddress(String value) throws SshException {
		set("Address", value);
	}

	public void setPath(String value) throws SshException {
		set("Path", value);
	}

	public void setPort(int value) throws SshException {
		set("Port", value);
	}
}
