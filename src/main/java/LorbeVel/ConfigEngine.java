package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server engine that ConfigFacade drives (a listener whose entries are its
 * client sessions, with an SSL start mode and server certificates); the engine itself is not part
 * of this build. It keeps the settings it is given and answers them by name (resolveName), holds
 * the certificates, and has no sessions; becoming active or opening fails, saying the engine is
 * not available.
 */
class ConfigEngine {
	/** Set while the facade applies its defaults. */
	boolean initializing = false;

	private final Hashtable<String, String> settings = new Hashtable<String, String>();
	private final Map<String, Object> entries = new Hashtable<String, Object>();
	private final List<Certificate2> certificates = new ArrayList<Certificate2>();

	/** The stand-in raises no events, so the facade and owner are not kept. */
	ConfigEngine(ConfigFacade facade, Object owner) {
	}

	private void set(String name, Object value) {
		settings.put(name.toLowerCase(), String.valueOf(value));
	}

	private String get(String name) {
		String value = settings.get(name.toLowerCase());
		return value == null ? "" : value;
	}

	private static SshException notAvailable() {
		return new SshException("The server engine is not available in this build.");
	}

	/** Only false is taken: the stand-in cannot become active. */
	void setActive(boolean value) throws SshException {
		if (value)
			throw notAvailable();
		set("Active", false);
	}

	boolean isEnabled() {
		return Boolean.parseBoolean(get("Active"));
	}

	void setData(byte[] value) throws SshException {
		set("Data", value == null ? "" : new String(value, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	void setIndex(int value) throws SshException {
		set("Index", value);
	}

	void setBufferSize(int value) throws SshException {
		set("BufferSize", value);
	}

	void setFlagA(boolean value) throws SshException {
		set("FlagA", value);
	}

	void setFlagC(boolean value) throws SshException {
		set("FlagC", value);
	}

	void setFlagD(boolean value) throws SshException {
		set("FlagD", value);
	}

	void setCount(int value) throws SshException {
		set("Count", value);
	}

	void setStrict(boolean value) throws SshException {
		set("Strict", value);
	}

	void setLimit(int value) throws SshException {
		set("Limit", value);
	}

	int getLimit() {
		return StringUtils.toInt(get("Limit"), 0);
	}

	void setLevel(int value) throws SshException {
		set("Level", value);
	}

	/** The SSL start mode: 0 automatic, 1 implicit, 2 explicit, 3 none. */
	void setMode(int value) throws SshException {
		set("Mode", value);
	}

	int getMode() {
		return StringUtils.toInt(get("Mode"), 3);
	}

	void setName(String value) throws SshException {
		set("Name", value);
	}

	String getName() {
		return get("Name");
	}

	void setPath(String value) throws SshException {
		set("Path", value);
	}

	void addEntry(Certificate2 certificate) throws SshException {
		certificates.add(certificate);
	}

	/** The sessions by id; the stand-in has none. */
	Map<String, Object> getEntries() {
		return entries;
	}

	int getSize() {
		return entries.size();
	}

	/** "Name=Value" sets a setting and gives ""; "Name" gives the setting's value, or "". */
	String resolveName(String value) throws SshException {
		int eq = value.indexOf('=');
		if (eq >= 0) {
			set(value.substring(0, eq).trim(), value.substring(eq + 1).trim());
			return "";
		}
		return get(value.trim());
	}

	/** Sending needs a session; the stand-in has none, so every id is unknown. */
	void writeBytes(String sessionId, byte[] data, int offset, int length) throws SshException {
		throw new SshException("There is no session with the id '" + sessionId + "'.");
	}

	void setPair(String sessionId, String text) throws SshException {
		throw new SshException("There is no session with the id '" + sessionId + "'.");
	}

	void open() throws SshException {
		throw notAvailable();
	}

	/** Nothing is ever open, so closing leaves nothing to release. */
	void close() throws SshException {
		entries.clear();
	}

	void reset() throws SshException {
		entries.clear();
		certificates.clear();
		settings.clear();
	}
}
