package LorbeVel;

/**
 * The script operation utiladoopsPushPageToken: hands its "NextPageToken" input to the pager of
 * the running query (the session's PAGEPROVIDER object), as the readers do with the next-page
 * token they find, so the query goes on with that page. An empty token ends the paging.
 */
public class PushPageTokenOperation implements Authenticator {

    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        Object pager = session.getObject("PAGEPROVIDER");
        if (pager instanceof PageProvider) {
            String token = session.getConfig().get("NextPageToken");
            ((PageProvider) pager).setNextPage(StringUtils.isNullOrEmpty(token) ? null : token);
        }
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
