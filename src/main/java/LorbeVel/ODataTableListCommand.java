package LorbeVel;

/**
 * Lists tables from the local table scripts or, for an API Server URL, from the OData feed, whose
 * first response must validate.
 */
public class ODataTableListCommand extends TableListReader implements Authenticator {
    
    /**
     * Starts true, so a feed that yields no response raises no validation error.
     */
    private boolean validated = true;
    private boolean firstCheck = true;

    public ODataTableListCommand() {
    }

    @Override
    public void configure(ConfigSession callerCxt) throws ConnectorException {
        SchemaAccess connProps = (SchemaAccess) callerCxt.getObject("connection");
        // Without an API Server resource the tables are the scripts of the profile or the schema folder (none where a
        // given Location holds no table script).
        boolean listed = !ApiServerSupport.isApiServerUrl(connProps) && (addScriptTables(callerCxt, (Connection2) connProps)
                || ((Connection2) connProps).getSchemaLocation() != null);
        // A skipped API Server check also ends without listing from the feed.
        if (listed || ApiServerSupport.isSkipped(connProps)) {
            return;
        }
        if (!ApiServerSupport.isApiServerUrl(connProps)) {
            int errorCode = 327683;
            String zErrorMsg = "{0} - Unsupported Url. The url must be set to a valid API Server resource.";
            Object[] zErrorArgs = new Object[] { "ODataListTables" };
            throw ErrorFactory.create(ErrorCategory.METADATA, errorCode, zErrorMsg, zErrorArgs);
        }
        // Paging is turned off and headers are requested before the feed is read. During the read,
        // configure(ConnectionProperties) sets validated.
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

    /**
     * Pushes a row for each table script (<table>.rsd, not sys_) of the profile and the schema
     * folder: its name, and the description of its info. False when there is none.
     */
    private boolean addScriptTables(ConfigSession context, Connection2 cm) throws ConnectorException {
        RequestProcessor processor = new RequestProcessor(cm, cm);
        java.util.List<String> names;
        try {
            names = processor.listScripts(".rsd");
        } catch (Exception e) {
            throw new ConnectorException("ODataListTables", "The profile could not be read: " + CodedException.messageOf(e), e);
        }
        boolean listed = false;
        for (String name : names) {
            java.util.List<ConnectionProperties> infos = processor.readInfo(name);
            // Drops the 4-character ".rsd" suffix: "Orders.rsd" becomes "Orders".
            context.setValue("TableName", name.substring(0, name.length() - 4));
            context.setValue("TableType", "TABLE");
            // Only the first info entry supplies the description. It is null when there is none.
            context.setValue("Description", infos.isEmpty() ? null : infos.get(0).get("info:description"));
            context.commitRow();
            listed = true;
        }
        return listed;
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
        // Rows are passed on only while the first response was valid.
        if (validated) {
            super.configure(params);
        }
    }

}
