package LorbeVel;

import java.util.HashMap;

class BoxProvider extends StorageProvider implements AuthenticatorFactory {

	/**
	 * The single shared instance. The private constructor prevents any others.
	 */
	public static final BoxProvider INSTANCE = new BoxProvider();

	private BoxProvider() {

		super("box", "box://", false, false, false, false);
	}

	
	@Override
	public HashMap<String, String> getMetadata(String ns) throws ODataException {
		return RemotePaths.parseConnectionString(this, ns);
	}
	

	
	@Override
	public void write(SchemaAccess oh, 
			ConfigSession session,
			Parameters options) throws ODataException {
		
		BoxAuthConfigurator.applyBoxDefaults(oh, options);
	}
	

	@Override
	protected RequestHandler2 createStorage(
			DataSession connection,
			HttpResponseHandler2 requestFactory) throws ODataException {
		
		return new DepthLimitedDelegate(new RecursiveListing(new BoxStorageSource(connection, requestFactory), connection), connection);
	}
	
	@Override
	public RequestHandler createAuthenticator(SchemaAccess oh, 
			Parameters options) throws ODataException {
		return new BoxAuthHandler();
	}
	

	static class BoxAuthHandler implements RequestHandler, ConfigSelector {

		public static final ConfigSelector LABELER = new DefaultLabeler();

		private BoxAuthHandler() {
		}

		@Override
		public void handle(SchemaAccess oh, ConfigSession session, Parameters options) throws ODataException {
			
	        // Delegates to the shared provider, which applies the Box defaults to the options.
	        INSTANCE.write(oh, session, options);

		}
		
		 @Override
		 public void handleWithOptions(SchemaAccess oh, ConfigSession session, Parameters options, RequestConfigurer cxt) throws ODataException {

		        session.addItemTo(new AdminScopeHandler(), options);
			 
			 
		 }

		@Override
		public void handleRetry(SchemaAccess oh, ConfigSession session, Parameters options,RequestConfigurer cxt) throws ODataException {

	        // Only an exact "REFRESH" grant type takes the refresh path. The stored refresh token
	        // is copied into refresh_token, and then the failure handler is registered. Any other
	        // value registers the normal authenticator.
	        if (!StringUtils.isEmpty(options.getString("grant_type")) && options.getString("grant_type").equals("REFRESH")) { 
		            options.setValue("refresh_token", options.getString("oauthrefreshtoken"));
		            handleFailure(oh, session, options,cxt);
		        } else {
			        session.addItemTo(new BoxAuthenticator(), options);
		        }
		}

		@Override
		public void handleFailure(SchemaAccess oh, ConfigSession session, Parameters options, RequestConfigurer cxt) throws ODataException {
			session.addItemTo(new OAuthTokenHandler(), options); 
		}

		@Override
		public Labeled2 select(SchemaAccess oh, Parameters options) throws ODataException {
			return LABELER.select(oh, options);
		}

		
		

	}

}
