package LorbeVel;

public class ListColumnsCommand extends ODataColumnBuilder implements Authenticator {

    @Override
    public void configure(ConfigSession credentials) throws ODataException {
        SchemaAccess connection = (SchemaAccess) credentials.getObject("connection");

        // The skip check runs first, so skipped connections are never rejected for an unsupported
        // URL.
        if (ApiServerColumns.shouldSkip(connection)) {
            return;
        }
        
        if (!ApiServerColumns.isApiServerUrl(connection)) {
            throw ErrorFactory.create(ErrorCode.METADATA, 327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.", new Object[]{"ODataListColumns"});
        }

        super.initialize(credentials);
        // Auto-discovery is turned off after initialize, so the explicit column settings apply
        // instead.
        this.autoDiscover = false;

        ApiServerColumns.applyColumnSettings(credentials, this.columnSettings);
        super.loadMetadata(credentials);
    }

    @Override
    public String getSourceName() {
        return super.getSourceName();
    }
}
