package LorbeVel;

public class HttpMethodStep extends ConnectionPropertyApplier implements Authenticator{
    @Override
    public void configure(ConfigSession configSession) throws ConnectorException {
        request = new ODataConnector(configSession);

        applyConnection(configSession);

        String httpMethod = configSession.getProperty("httpmethod");
        request.insert(httpMethod);
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
