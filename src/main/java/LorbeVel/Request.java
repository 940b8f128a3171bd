package LorbeVel;

/**
 * One configuration setting of the SharePoint list and library components ("Name" reads the value,
 * "Name=Value" sets it): a ParameterToken, where a getter is a setting given without a value.
 */
class Request extends ParameterToken {
	Request(String setting) {
		super(setting);
	}

	/** Whether the setting is read rather than set. */
	public boolean isGetter() {
		return isValueless();
	}
}
