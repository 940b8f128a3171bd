package LorbeVel;

public class JsonResponseWriter extends OAuthTokenHandler {

    /**
     * Sends the metadata request as JSON.
     */
    @Override
    public void onAuthorized(ConfigSession cs, OAuthBuilder httpClientBuilder) throws ODataException {
        HttpRequest request = new HttpRequest(cs.getConfig(),
                (Logger2) cs.getObject("logger"));
        request.setContentType("application/json");
        httpClientBuilder.addRequest(request);
    }
}
