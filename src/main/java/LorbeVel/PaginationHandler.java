package LorbeVel;

import java.util.Hashtable;

/**
 * Handler that picks the response parser from the content type and configures how the next page is
 * located.
 */
public class PaginationHandler extends BaseHandler 
{
	
	private boolean pageProviderAvailable = true;

	/**
	 * Get Next Page
	 */
	@Override
	public OutputHandler getNextPage() throws ODataException
	{
		// Only when both a default content type and a test file are set is the page provider built
		// directly from the settings.
		if(!StringUtils.isEmpty(settings.getString("defaultcontenttype")) && 
				!StringUtils.isEmpty(settings.getString("__httptestfile")))
		{
			return createPageProvider(settings.getString("defaultcontenttype"));
		}
		else
			return super.getNextPage();
	}
	
	/** 
	 * Set Header
	 */
	@Override
	public void setHeader(String name, String value)
	{
		try
		{
			// A content-type header rebuilds the page provider; a failure is kept as a pending
			// error so the header is still passed on.
			if(StringUtils.equalsIgnoreCase(name, "content-type"))
			{
				pageProvider = createPageProvider(value);
			}
		}
		catch(ODataException se2)
		{
			pendingError = se2;
		}

		super.setHeader(name, value);
	}

	/**
	 * Create Page Provider
	 */
	private OutputHandler createPageProvider(String contentType) throws ODataException
	{
		// Without a configured page provider, or with disablePageProvider set, the next-page link
		// is mapped to an output element instead.
		if(settings == null || settings.getObject("PAGEPROVIDER") == null || 
				StringUtils.toBoolean(settings.getString("disablePageProvider"), false))
			pageProviderAvailable = false;
			
		
		// xml responses page by continuation token, others by next url
		if(StringUtils.contains(contentType, "xml", true)){
			HandlerBase ch = new HandlerBase(settings);
			applyNextPath(ch, "/ListBucketResult/NextContinuationToken");
			// Separator used by the XML handler's source when composing names.
			ch.writer.setPathDelimiter('_');
			ch.start();
			ch.writeValue(this);
			return ch;
		}else{
			JsonStreamHandler ch = new JsonStreamHandler(settings);
			applyNextPath(ch, "/json/next_url");
			ch.start();
			return ch;
		}
	}

	/**
	 * Apply Next Path
	 */
	private void applyNextPath(OutputHandler ch, String path)
	{
		if(pageProviderAvailable)
		{
			if(ch instanceof HandlerBase)
				((HandlerBase)ch).writer.setNextPagePath(path);
			else if(ch instanceof JsonStreamHandler)
				((JsonStreamHandler)ch).writer.setWildcardPath(path);
		}
		else
			ch.elementNames.put(path, "rows@next");
	}
	
	/**
	 * Add auth headers for ibm cloud
	 * 
	 * @throws ODataException when no credentials are set
	 */
	@Override
	public void addAuthHeaders() throws ODataException
	{
		// A bearer token takes precedence; signing is only attempted when key, secret and region
		// are all present.
		if(!StringUtils.isEmpty(settings.getString("token")))
		{
			request.setAuthorization("Bearer " + settings.getString("token"));
		}
		else if(!StringUtils.isEmpty(settings.getString("AccessKey")) &&
				!StringUtils.isEmpty(settings.getString("SecretKey")) &&
				!StringUtils.isEmpty(settings.getString("Region")))
		{
			BucketEndpoints.signRequest(request, "get", request.getUrl(), 
					settings.getString("AccessKey"), 
					settings.getString("SecretKey"),
					settings.getString("Region"));
		}
		else
			throw ErrorFactory.create("Access Token is null.");
		
		// The service instance header is sent only when configured, after authorization is set.
		if(!StringUtils.isEmpty(settings.getString("ibm-service-instance-id")))
			request.addHeader("ibm-service-instance-id", settings.getString("ibm-service-instance-id"));
	}
	
	/**
	 * Set Content-Type
	 */
	@Override
	public void setContentType() throws ODataException{
		// Job requests use JSON, all others XML.
		if(StringUtils.toBoolean(settings.getString("isJobs"), false))
			request.setContentType("application/json");
		else
			request.setContentType("application/xml");
	}
	
	/**
	 * Configure the error code and message paths of xml error responses
	 */
	@Override
	public void configureErrorPaths(String path) throws ODataException
	{
	    super.configureErrorPaths(path);
	    
        // Error code and message are read from the Error element of XML error bodies, replacing
        // the paths set by the base class.
        Hashtable hash = new Hashtable();
        hash.put("errorcodepath", new String[] {"/Error/Code"});
        hash.put("errormessagepath", new String[] {"/Error/Message"});
        
        request.setErrorPaths(hash);
	}
	
	/**
	 * Handle Exception
	 */
	@Override
	public void handleException(Exception e) throws ODataException
	{
		// A 404 always gets a fixed not-found message; other exceptions whose message contains
		// Interrupted are dropped silently.
		if(response.getStatusCode() == 404)
			throw ErrorFactory.wrap(e, "The resource you tried to select was not found.");
		else if(e != null && !StringUtils.getMessage(e).contains("Interrupted"))
			super.handleException(e);
		
	}
	
}
