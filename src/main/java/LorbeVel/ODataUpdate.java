package LorbeVel;

public class ODataUpdate extends ODataUpdateCommand implements Authenticator {
	@Override
	public void configure(ConfigSession context) throws ODataException {
		SchemaAccess con = (SchemaAccess) context.getObject("connection");
		// Some connections skip this command entirely, before the URL is checked.
		if (ApiServerSupport.isSkipped(con))
			return;

		if (!ApiServerSupport.isApiServerUrl(con)) {
			throw ODataErrors.newError(327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.",
					new Object[] { "ODataUpdate" });
		}

		super.initialize(context);
		ApiServerSupport.prepareRequest(context, properties);
		super.execute(context);
	}

	@Override
	public String getAuthUrl() {
		return super.getAuthUrl();
	}
}
