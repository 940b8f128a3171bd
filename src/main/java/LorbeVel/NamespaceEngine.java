package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the namespace (directory listing) engine that NamespaceWrapper drives; the engine
 * itself is not part of this build. It keeps the settings it is given and answers them by name
 * (resolve), holds the firewall and certificates, and has no entries; connect and start fail,
 * saying the engine is not available.
 */
class NamespaceEngine {
	/** Set while the wrapper applies its defaults. */
	boolean building = false;

	private final Hashtable<String, String> settings = new Hashtable<String, String>();
	private final List<ColumnDescriptor> entries = new ArrayList<ColumnDescriptor>();
	private final List<Certificate2> certificates = new ArrayList<Certificate2>();
	private FirewallSettings firewall = new FirewallSettings();

	/** The stand-in raises no events, so the listener and owner are not kept. */
	NamespaceEngine(NamespaceListener listener, Object owner) {
	}

	private void set(String name, Object value) {
		settings.put(name.toLowerCase(), String.valueOf(value));
	}

	void setEnabled(boolean value) throws SshException {
		set("Enabled", value);
	}

	void setDefaultName(String value) throws SshException {
		set("DefaultName", value);
	}

	void setDefaultValue(String value) throws SshException {
		set("DefaultValue", value);
	}

	void setSecure(boolean value) throws SshException {
		set("Secure", value);
	}

	void setStrict(boolean value) throws SshException {
		set("Strict", value);
	}

	void setHostName(String value) throws SshException {
		set("HostName", value);
	}

	void setUserName(String value) throws SshException {
		set("UserName", value);
	}

	void setNamespaceUri(String value) throws SshException {
		set("NamespaceUri", value);
	}

	void setNamespaceLimit(int value) throws SshException {
		set("NamespaceLimit", value);
	}

	void setNamespaceLevel(int value) throws SshException {
		set("NamespaceLevel", value);
	}

	void setModeCode(int value) throws SshException {
		set("ModeCode", value);
	}

	void setDepth(int value) throws SshException {
		set("Depth", value);
	}

	void setNamespaceAlias(String value) throws SshException {
		set("NamespaceAlias", value);
	}

	void setNamespaceName(String value) throws SshException {
		set("NamespaceName", value);
	}

	void setPolicy(int value) throws SshException {
		set("Policy", value);
	}

	void setFirewall(FirewallSettings value) throws SshException {
		firewall = value;
	}

	FirewallSettings getFirewall() {
		return firewall;
	}

	void addCertificate(Certificate2 value) throws SshException {
		certificates.add(value);
	}

	void setCertificate(Certificate2 value) throws SshException {
		certificates.clear();
		certificates.add(value);
	}

	List<ColumnDescriptor> getEntries() {
		return entries;
	}

	/** "Name=Value" sets a setting and gives ""; "Name" gives the setting's value, or "". */
	String resolve(String value) throws SshException {
		int eq = value.indexOf('=');
		if (eq >= 0) {
			set(value.substring(0, eq).trim(), value.substring(eq + 1).trim());
			return "";
		}
		String result = settings.get(value.trim().toLowerCase());
		return result == null ? "" : result;
	}

	void connect() throws SshException {
		throw new SshException("The namespace engine is not available in this build.");
	}

	void start() throws SshException {
		throw new SshException("The namespace engine is not available in this build.");
	}

	/** Nothing is ever open, so closing leaves nothing to release. */
	void close() throws SshException {
		entries.clear();
	}

	void disconnect() throws SshException {
		entries.clear();
	}

	void dispose() throws SshException {
		entries.clear();
		certificates.clear();
	}
}
