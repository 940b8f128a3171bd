package LorbeVel;

import java.util.Hashtable;

/**
 * Sends an HTTP request and parses the returned JSON.
 */
public class HttpJsonPoster 
implements
    AuthUrlAware,
    ExtendedResult,
    RequestConfigurer
{

    /**
     * Holds the raw response bytes. onData appends to it, and sendRequest hands its text to the
     * parser.
     */
    protected ByteAccumulator buffer = new ByteAccumulator();
    private JsonBase sink;
    protected HttpRequestExecutor client;
    /**
     * The first failure while collecting data. Once set, further data is ignored, and sendRequest
     * rethrows it after the parser is completed.
     */
    private Exception error = null;

    /**
     * Sends the request to the url. The JSON response is parsed when
     * isMoveToArray is set; the entry handler is optional.
     * @param cc Connection context,properties
     * @param postData string of data to send as the request body
     * @param requestType type of request, POST for example.
     * @param url to be used by the request
     * @param entryHandler optional json handler to callback. null if unused.
     * @param isMoveToArray  true to parse the response json
     * @param acceptAllSSL passed on to the request settings
     * @throws ConnectorException Various failure possibilities
     */
    public void sendRequest(
        ConfigSession cc,
        String postData,
        String requestType,
        String url,
        TokenHandler entryHandler,
        boolean isMoveToArray,
        boolean acceptAllSSL
    )
        throws ConnectorException
    {
        // Prepare the HTTP request
        HttpRequest props = new HttpRequest(cc.getConfig(),(Logger2) cc.getObject("logger"));
        if (acceptAllSSL) props.setSslCert("*");

        props.setContentType("application/json");
        props.setUrl(url);
        client = new HttpRequestExecutor(props);

        // assign submit data body
        client.setBody(postData);

        // be the listener of events from the client
        client.setListener(this);


        // onData collects bytes only while a sink exists. Without one, the response body is not
        // kept.
        if(isMoveToArray)
        {
            // create the json parser.
            sink = new JsonBase(cc
            );

            // use typed values
            sink.setTypedValues(true);

            // use a path
            sink.setPushMode(JsonBase.pushEachEntry);

            // don't use full path names
            sink.setFullPathNames(false);

            // don't keep the json order.
            sink.setKeepOrder(false);

            // With a null handler the parser runs without a callback.
            if(null!=entryHandler){
                // set the handler
                sink.setHandler(entryHandler);
            }

            // use the path
            sink.initWithPath(
                new Hashtable(),
                "/json",
                true
            );
        }

        // go make the connection itself!
        try
        {
            // A fresh buffer for each call keeps bytes from an earlier request out of this
            // response.
            buffer = new ByteAccumulator();
            client.sendRequest(requestType);
        }
        finally
        {
            // release the client
            client.releaseResources();
        }

        // finish parsing
        if (sink != null)
        {
            // After a collection error the partial body is not parsed. complete still runs, so the
            // parser is closed before the error is thrown.
            if (error == null)
            {
                sink.write(buffer.toString());
            }
            sink.complete();
        }

        // Only the failure captured in onData is rethrown here, wrapped for the caller.
        if (error != null)
        {
            throw ExceptionWrapper.wrap((Throwable) error);
        }
    }


    /**
     * Sends the request described by the "postdata", "requesttype" and
     * "url" properties of the context.
     * @param context configuration for the request
     */
    @Override
    public void configure(
        ConfigSession context
    )
        throws ConnectorException
    {
        // Always parses the response, with no entry handler and without acceptAllSSL.
        sendRequest(context,
            context.getProperty("postdata"),
            context.getProperty("requesttype"),
            context.getProperty("url"),
            null,
            true,
            false);
    }

    // required but ignored
    @Override
    public void onConnected(int statusCode, String description)
    {
        // NOOP
    }

    @Override
    public void onConnectionStatus(String event, int statusCode, String description)
    {
        // NOOP
    }

    @Override
    public void onDisconnected(int statusCode, String description)
    {
        // NOOP
    }
    @Override
    public void onEndTransfer(int direction)
    {
        // NOOP
    }

    @Override
    public void onMessage(int x, String s)
    {
        // NOOP
    }

    @Override
    public void onHeader(String key, String value)
    {
        // NOOP
    }
    @Override
    public void onError(int x, String key, String value)
    {
        // NOOP
    }

    @Override
    public void onRedirect(String location, boolean[] accept)
    {
        // NOOP
    }

    @Override
    public void onCookie(String name, String value, String expires, String domain, String path, boolean secure)
    {
        // NOOP
    }

    @Override
    public void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept)
    {
        // NOOP
    }

    @Override
    public void onMessage(String key)
    {
        // NOOP
    }

    @Override
    public void onStartTransfer(int direction)
    {
        // NOOP
    }
    @Override
    public void onStatusLine(String httpVersion, int statusCode, String description)
    {
        // NOOP
    }

    /**
     * handle the data flow of chunks, or one single blob.
     * The data is parsed only for a successful (200) response.
     *
     * @param direction 1 for received data
     * @param bytesTransferred
     * @param percentDone
     * @param data
     */
    @Override
    public void onData(int direction, long bytesTransferred, int percentDone, byte[] data)
    {
        // just keep gathering buffers before flushing.
        if(sink != null &&
            error == null &&
            direction == 1 &&
            client.getStatusCode() == 200)
        {
            // Only the body of a 200 response in direction 1 is kept. For any other status the
            // buffer stays empty, and the parser is given an empty string.
            try
            {
                // rebuild the bytestream
                buffer.appendBytes(data);

            }
            catch (Exception ce)
            {
                // remember it
                error = ce;
            }
        }
    }

    @Override
    public void configure(
        ConnectionProperties props
    )
    {
        // NOOP
    }

    @Override
    public String getAuthUrl()
    {
        // No authorization URL is used, so callers always get an empty string.
        return "";
    }
}
