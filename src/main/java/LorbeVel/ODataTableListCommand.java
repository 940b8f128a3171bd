package LorbeVel;

public class ODataTableListCommand extends TableListReader implements Authenticator {
    
    private boolean validated = true;
    private boolean firstCheck = true;

    public ODataTableListCommand() {
    }

    @Override
    public void configure(ConfigSession callerCxt) throws ConnectorException {
        SchemaAccess connProps = (SchemaAccess) callerCxt.getObject("connection");
        if (ApiServerSupport.isSkipped(connProps)) {
            return;
        }
        if (!ApiServerSupport.isApiServerUrl(connProps)) {
            int errorCode = 327683;
            String zErrorMsg = "{0} - Unsupported Url. The url must be set to a valid API Server resource.";
            Object[] zErrorArgs = new Object[] { "ODataListTables" };
            throw ErrorFactory.create(ErrorCategory.METADATA, errorCode, zErrorMsg, zErrorArgs);
        }
        super.prepare(callerCxt);
        paging = false;
        ApiServerSupport.prepareRequest(callerCxt, properties);
        properties.setValue("addHeadersToOutput", "true");
        super.initFromFeed(callerCxt);
        if (!this.validated) {
            final int errCode = 327683;
            final String zErrorMsg = "The OData response could not be validated. Make sure the URL is a valid API Server resource url.";
            throw ErrorFactory.create(ErrorCategory.METADATA, errCode, zErrorMsg, new Object[0]);
        }
    }

    @Override
    public String getAuthUrl() {
        return super.getAuthUrl();
    }

    @Override
    public void configure(ConnectionProperties params) throws ConnectorException {
        // Only the first response is checked; later ones follow its result
        if (firstCheck) {
            validated = ApiServerSupport.isValidResponse(params);
            firstCheck = false;
        }
        if (validated) {
            super.configure(params);
        }
    }

}
