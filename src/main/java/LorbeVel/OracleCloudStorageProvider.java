package LorbeVel;

import java.util.HashMap;

class OracleCloudStorageProvider
	extends StorageProvider
{
	private OracleCloudStorageProvider()
	{
		super( "oracle cloud storage",
			   "os://",
			   false,
			   false,
			   true,
			   false );
	}

	public static final OracleCloudStorageProvider INSTANCE = new OracleCloudStorageProvider();

	@Override
	public HashMap<String, String> getMetadata( String sPath )
		throws ODataException
	{
		return S3Utils.getMetadata( sPath,
							   this.getUriScheme() );
	}

	@Override
	public void write( SchemaAccess oTemplate,
							   ConfigSession oFactory,
							   Parameters oParameters )
		throws ODataException
	{
		// The region falls back to the template and then to us-ashburn-1; the namespace is copied
		// from the template only when the parameters have none.
		PathUtils.applyRegion( 	oParameters,
														   oTemplate,
														   "us-ashburn-1" );
		if ( TextHelper.isEmpty( oParameters.get( "OracleNamespace" ) )
				&& !TextHelper.isEmpty( oTemplate.get( "OracleNamespace" ) ) )
			oParameters.set( "OracleNamespace",
													oTemplate.get( "OracleNamespace" ) );
	}

	@Override
	protected RequestHandler2 createStorage( 	DataSession provider,
															   HttpResponseHandler2 logger )
		throws ODataException
	{
		return S3Utils.createProvider( 	provider,
													 logger );
	}

}
