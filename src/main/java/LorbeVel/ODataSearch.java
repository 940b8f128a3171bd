package LorbeVel;

/**
 * The apisadoExecuteODataSearch operation (GET on sys_data): reads the OData feed of an API Server
 * resource.
 */
public class ODataSearch extends QueryFeedHandler implements Authenticator {
	@Override
	public void configure(ConfigSession context) throws ConnectorException {
		SchemaAccess con = (SchemaAccess) context.getObject("connection");
		// Some connections skip this command entirely, before the URL is checked.
		if (ApiServerSupport.isSkipped(con))
			return;

		if (!ApiServerSupport.isApiServerUrl(con)) {
			throw ODataErrors.newError(327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.",
					new Object[] { "ODataSearch" });
		}

		super.initialize(context);
		ApiServerSupport.prepareRequest(context, properties);
		super.executeQuery(context);
	}
}
