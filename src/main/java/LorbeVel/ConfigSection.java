package LorbeVel;

/**
 * The SharePoint component as the file-transfer handler sees it: its settings are read and
 * written through getSettingValue, which subclasses override for their own names and which
 * passes the rest to the SharePoint settings.
 */
class ConfigSection extends SharePointAuthenticator {

	ConfigSection(Object listener, Object config) {
		super(config);
	}

	@Override
	protected String handleProperty(ParameterToken attribute) throws ODataException {
		return getSettingValue(attribute);
	}

	/** Reads ("Name") or writes ("Name=Value") one setting. */
	protected String getSettingValue(ParameterToken attribute) throws SshException {
		try {
			return super.handleProperty(attribute);
		}
		catch (ODataException e) {
			throw new SshException(600, ParseException.describe(e));
		}
	}
}
