package LorbeVel;

public class ListColumnsCommand extends ODataColumnBuilder implements Authenticator {

    @Override
    public void configure(ConfigSession credentials) throws ODataException {
        SchemaAccess connection = (SchemaAccess) credentials.getObject("connection");

        // The skip check runs first, so skipped connections are never rejected for an unsupported
        // URL.
        if (ApiServerSupport.isSkipped(connection)) {
            return;
        }
        
        if (!ApiServerSupport.isApiServerUrl(connection)) {
            throw ErrorFactory.create(ErrorCode.METADATA, 327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.", new Object[]{"ODataListColumns"});
        }

        super.initialize(credentials);
        // Auto-discovery is turned off after initialize, so the explicit column settings apply
        // instead.
        this.autoDiscover = false;

        ApiServerSupport.prepareRequest(credentials, this.properties);
        super.loadMetadata(credentials);
    }

    @Override
    public String getAuthUrl() {
        return super.getAuthUrl();
    }
}
