package LorbeVel;

/**
 * One WebHDFS operation: the URL is the base URL and Path of the session with op=NAME (and
 * user.name when User is set), sent as a GET; the rows of the response, at the session's
 * repeatelementxpath, go to the caller's configurer.
 */
class FileOperationRequest implements Authenticator {
    private final FileOperationNames.Operation operation;

    FileOperationRequest(FileOperationNames.Operation operation) {
        this.operation = operation;
    }

    @Override
    public String getAuthUrl() {
        return null;
    }

    @Override
    public void configure(ConfigSession config) throws ConnectorException {
        Parameters props = config.getRootConfig();
        StringUtils.applyProperties(config.getConfig(), props, false);
        RequestBuilder request = new RequestBuilder();
        request.load(config, operation);
        request.addParams(new String[] { "user.name" }, new String[] { request.getUser() });
        props.setProperty("url", request.getUrl());
        props.setProperty("requesttype", "get");
        config.addItemTo(new BaseHandler(), props);
    }
}
