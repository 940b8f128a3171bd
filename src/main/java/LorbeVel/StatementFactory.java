package LorbeVel;

public class StatementFactory extends EnvironmentContext {

	
	/**
	 * Wraps the given call context in a new DirectoryLookupImpl on every call.
	 */
	public static DirectoryLookup createResult( CallContext2 context ){

		return new DirectoryLookupImpl(context);
	}
	
public StatementFactory() throws ODataException {

		super();

	}

	public StatementFactory( String configName, String envName, EnvironmentSettings settings,  int maxSize )
			throws ODataException {

		super(configName, envName, settings, maxSize);

	}
	


	  // Provides no fallback value for any key.
	  public static String decode(String str){
	    
	    // Always returns null, so callers that use this as a default get null whenever the profile
	    // has no value.
	    return null;
	    
	  }
 
 
}
