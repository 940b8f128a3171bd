package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;

public class TypedPair4 extends EdiTranslator {

	/** The accepted server certificate, kept as settings by name (as the TLS components keep it). */
	private final Map<String, String> certSettings = new LinkedHashMap<String, String>();

	/** Set by the wrapper while it applies its initial settings (as the other engines' initializing flag). */
	boolean externalMessages;

	private boolean traceEnabled;
	private boolean warningsEnabled;

	public TypedPair4(Object ctx, Object settings) {
		super(ctx, settings);
		// Every pair built here has component type 3.
		setComponentType(3);
	}

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String convert(String setting) {
		return config(setting);
	}

	public void setTraceEnabled(boolean value) {
		traceEnabled = value;
	}

	public void setWarningsEnabled(boolean value) {
		warningsEnabled = value;
	}

	/** Turns both validations of the translator (cross-field and field datatype) on or off. */
	public void setValidationEnabled(boolean value) {
		config("CrossFieldValidationEnabled=" + value);
		config("FieldDatatypeValidationEnabled=" + value);
	}

	/** Accepts the server certificate in the given file. */
	public void setServerCertFile(String path) {
		certSettings.put("SSLServerCertFile", path == null ? "" : path);
	}

	/** Accepts the server certificate from a store (type, store or encoded data, password, subject). */
	public void setServerCert(int storeType, String store, String password, String subject) {
		certSettings.put("SSLServerCertStoreType", String.valueOf(storeType));
		certSettings.put("SSLServerCertStore", store == null ? "" : store);
		certSettings.put("SSLServerCertStorePassword", password == null ? "" : password);
		certSettings.put("SSLServerCertSubject", subject == null ? "" : subject);
	}

	@Override
	protected String handleProperty(ParameterToken token) throws ParseException {
		for (Map.Entry<String, String> e : certSettings.entrySet()) {
			if (token.nameEquals(e.getKey()) && token.isValueless())
				return e.getValue();
		}
		return super.handleProperty(token);
	}

}
