package LorbeVel;

public class ListBucketAuthenticator implements Authenticator {

    @Override
    public String getAuthUrl() {
        return null;
    }
    
    @Override
    public void configure(ConfigSession config) throws ConnectorException {
        Parameters props = config.getRootConfig();
        StringUtils.applyProperties(config.getConfig(), props, false);
        // Both repeat paths are added so that Contents entries and CommonPrefixes entries each
        // become rows.
        props.put("repeatelementxpath", "/ListBucketResult/Contents");
        props.put("repeatelementxpath", "/ListBucketResult/CommonPrefixes");
        props.setProperty("requesttype", "get");
        props.setProperty("defaultcontenttype", "xml");
        // The pagination handler is registered after all properties are set on the root config.
        config.addItemTo(new PaginationHandler(), props);
    }
}
