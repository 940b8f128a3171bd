package LorbeVel;

public class NtlmAuthComponent extends ConfigurableProcessor {

	private NtlmEngine ntlmEngine;
	private TextBuffer3 domainBuffer = new TextBuffer3();
	private TextBuffer3 userBuffer = new TextBuffer3();
	private TextBuffer3 scratchBuffer = new TextBuffer3();
	private TextBuffer3 encodeBuffer = new TextBuffer3();
	private TextBuffer3 tokenBuffer = new TextBuffer3();
	private TextBuffer3 outputBuffer = new TextBuffer3();

	private boolean encodeTokens;
	private boolean decodeTokens;
	private boolean usePlatformApi;
	
	private int busyState;
	private Marker2 owner;
	
	public NtlmAuthComponent(Object manager, Object terminal) {
		super(terminal);
		if (manager instanceof Marker2) {
			owner = (Marker2) manager;
		}

        ntlmEngine = new NtlmEngine(false);
		// Also sets busyState to 0, which setPlatformApi below relies on.
		resetBuffers();
		encodeTokens = true;
		decodeTokens = true;

		usePlatformApi = false;
		setPlatformApi(usePlatformApi);
	}
	
	public void setDomain(String domain) {
		domainBuffer.setText(domain);
	}
	
	public void setUser(String user) {
		userBuffer.setText(user);
	}
	
	/**
	 * Only level 1 selects NTLMv1; any other value, including 0, selects NTLMv2.
	 */
	public void setLmCompatibility(int level) {
		if (level == 1) {
			ntlmEngine.setUseNtlmV2(false);
		} else {
			ntlmEngine.setUseNtlmV2(true);
		}
	}
	
	public void pushToken(byte[] value) {
		encodeBuffer.setBytes(value);
		// Decoded in place only when DecodeToken is on, which is the default.
		if (decodeTokens) {
			encodeBuffer.decode();
		}
	}

	public void setPlatformApi(boolean useApi) {

		// Switching the mode is refused while busy; setting the current value again passes.
		if (busyState != 0
				&& usePlatformApi != useApi) {
            throw new SshException(101, "Component is busy.");
		}

		usePlatformApi = useApi;
		ntlmEngine.setUsePlatformApi(usePlatformApi);
	}
	
	@Override
	protected String configure(ParameterToken param) throws SshException {
		if (param.nameEquals("UsePlatformNTLMAPI")) {
			// With no value the option is read back as "True" or "False"; setting it returns "".
			if (param.isValueless()) {
				return usePlatformApi ? "True" : "False";
			} else {				
				setPlatformApi(param.asBoolean());
			}
		} else if (param.nameEquals("Workstation")) {
			if (param.isValueless()) {
				return ntlmEngine.getWorkstation();
			} else {
				ntlmEngine.setWorkstation(param.getValue());
			}
		} else if (param.nameEquals("EncodeToken")) {
			if (param.isValueless()) {
				return encodeTokens ? "True" : "False";
			} else {
				encodeTokens = param.asBoolean();
			}
		} else if (param.nameEquals("DecodeToken")) {
			if (param.isValueless()) {
				return decodeTokens ? "True" : "False";
			} else {
				decodeTokens = param.asBoolean();
			}
		} else if (param.nameEquals("m_ntlmNoLMResponseNTLMv1")) {
			if (param.isValueless()) {
				return ntlmEngine.isNoLmResponse() ? "True" : "False";
			} else {
				ntlmEngine.setNoLmResponse(param.asBoolean());
			}
		} else {
			return super.configure(param);
		}
		return "";
	}
	
	private void resetBuffers() {
		domainBuffer.clear();
		userBuffer.clear();
		tokenBuffer.clear();
		encodeBuffer.clear();
		scratchBuffer.clear();
		outputBuffer.clear();
	    // Clearing the buffers also marks the component as not busy.
	    busyState = 0;
	}

}
