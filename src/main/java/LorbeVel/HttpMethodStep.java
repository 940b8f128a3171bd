package LorbeVel;

public class HttpMethodStep extends ConnectionPropertyApplier implements Authenticator{
    @Override
    public void configure(ConfigSession configSession) throws ConnectorException {
        request = new ODataConnector(configSession);

        applyConnection(configSession);

        String httpMethod = configSession.getProperty("httpmethod");
        // The statement being run says what is written: an UPDATE or DELETE by the entity's key, else an insert.
        ExprParser query = (ExprParser) configSession.getObject("query");
        if (query != null && query.getDeleteStatement() != null)
            request.delete(httpMethod);
        else if (query != null && query.getUpdateStatement() != null)
            request.update(httpMethod);
        else
            request.insert(httpMethod);
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
