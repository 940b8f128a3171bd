package LorbeVel;

/**
 * The NTLM settings of an NTLM authentication component: whether NTLMv2 responses are sent,
 * whether the platform's own NTLM API is used, the workstation name sent, and whether the LM
 * response is left out of NTLMv1 responses.
 */
class NtlmEngine {

	private boolean useNtlmV2;
	private boolean usePlatformApi;
	private String workstation = "";
	private boolean noLmResponse;

	/**
	 * @param useNtlmV2 whether NTLMv2 responses are sent
	 */
	public NtlmEngine(boolean useNtlmV2) {
		this.useNtlmV2 = useNtlmV2;
	}

	public void setUseNtlmV2(boolean useNtlmV2) {
		this.useNtlmV2 = useNtlmV2;
	}

	public void setUsePlatformApi(boolean usePlatformApi) {
		this.usePlatformApi = usePlatformApi;
	}

	public String getWorkstation() {
		return workstation;
	}

	/** Sets the workstation name sent; null is taken as none. */
	public void setWorkstation(String workstation) {
		this.workstation = workstation != null ? workstation : "";
	}

	public boolean isNoLmResponse() {
		return noLmResponse;
	}

	public void setNoLmResponse(boolean noLmResponse) {
		this.noLmResponse = noLmResponse;
	}
}
