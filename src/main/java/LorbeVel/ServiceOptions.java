package LorbeVel;

/**
 * Immutable once built, because every field is final and is set only by the Builder. Array fields
 * keep the very arrays passed to the Builder, so later changes to those arrays are visible here.
 */
public class ServiceOptions {

	public final  String endpoint;
	public final  String region;
	public final  String stage;

	public final  String host;
	public final  String port;
	public final  String protocol;

	public final  String[] includes;
	public final  String[] excludes;
	public final  String[] headers;
	public final  String[] tags;
	
	public final  String[] aliases;
	public final  String[] paths;
	public final  String[] roles;
	public final  String[] groups;
	
	public final  String[] labels;
	public final  String[] keys;
	public final  String[] values;
	
	public final  String[] urls;
	public final  String[] ids;
	public final  String[] names;
	public final  String[] hosts;
	public final  String[] ports;
	public final  String[] scopes;

	public final  String[] prefixes;
	public final  String[] suffixes;
	public final  String[] patterns;

	public final  String token;
	public final  String[] modes;
	public final  String[] levels;
	
	
	
	public final  boolean secure;
	public final  boolean verbose;
	public final  boolean strict;
	public final  boolean debug;
	
	public final  String keyStore;
	public final  String trustStore;


	/**
	 * Private, so instances come only from Builder.build(). Each field is copied once from the
	 * builder.
	 */
	private ServiceOptions( Builder theBuilder ){

		endpoint  = theBuilder.endpoint;
		region    = theBuilder.region;
		stage     = theBuilder.stage;
		
		host      = theBuilder.host;
		port      = theBuilder.port;
		protocol  = theBuilder.protocol;
		
		includes  = theBuilder.includes;
		excludes  = theBuilder.excludes;
		headers   = theBuilder.headers;
		tags      = theBuilder.tags;
		
		aliases   = theBuilder.aliases;
		paths     = theBuilder.paths;
		roles     = theBuilder.roles;
		groups    = theBuilder.groups;
		
		labels    = theBuilder.labels;
		keys      = theBuilder.keys;
		values    = theBuilder.values;
		
		urls      = theBuilder.urls;
		ids       = theBuilder.ids;
		names     = theBuilder.names;
		hosts     = theBuilder.hosts;
		ports     = theBuilder.ports;
		
		scopes    = theBuilder.scopes;
		prefixes  = theBuilder.prefixes;
		suffixes  = theBuilder.suffixes;
		patterns  = theBuilder.patterns;
		
		token     = theBuilder.token;
		modes     = theBuilder.modes;
		levels    = theBuilder.levels;
		
		secure    = theBuilder.secure;
		verbose   = theBuilder.verbose;
		strict    = theBuilder.strict;
		debug     = theBuilder.debug;
		
		keyStore   = theBuilder.keyStore;
		trustStore = theBuilder.trustStore;
		
	}	

	
	
	
	/**
	 * Fields never set stay null, or false for booleans. There is no setter for secure, so secure
	 * is always false.
	 */
	public static class Builder {

		private  String endpoint;
		private  String region;
		private  String stage;
      
		private  String host;
		private  String port;
		private  String protocol;
      
		private  String[] includes;
		private  String[] excludes;
		private  String[] headers;
		private  String[] tags;
		
		private  String[] aliases;
		private  String[] paths;
		private  String[] roles;
		private  String[] groups;
		
		private  String[] labels;
		private  String[] keys;
		private  String[] values;
		
		private  String[] urls;
		private  String[] ids;
		private  String[] names;
		private  String[] hosts;
		private  String[] ports;
		private  String[] scopes;
		
		private  String[] prefixes;
		private  String[] suffixes;
		private  String[] patterns;
		
		private  String token;
		private  String[] modes;
		private  String[] levels;
		
		private  boolean secure;
		private  boolean verbose;
		private  boolean strict;
		private  boolean debug;
		
		private  String keyStore;
		private  String trustStore;

		
		
		public Builder endpoint(String aEndpoint) {
			endpoint = aEndpoint;
			return this;
		}

		public Builder region(String aRegion) {
			region = aRegion;
			return this;
		}

		public Builder stage(String aStage) {
			stage = aStage;
			return this;
		}

		
		
		public Builder host(String aHost) {
			host = aHost;
			return this;
		}
		 
		public Builder port(String aPort) {
			port = aPort;
			return this;
		}

		public Builder protocol(String aProtocol) {
			protocol = aProtocol;
			return this;
		}
		
		
		
		public Builder includes(String[] aIncludes) {
			includes = aIncludes;
			return this;
		}
		
		public Builder excludes(String[] aExcludes) {
			excludes = aExcludes;
			return this;
		}
 		
		public Builder headers(String[] aHeaders) {
			headers = aHeaders;
			return this;
		}
		
		public Builder tags(String[] aTags) {
			tags = aTags;
			return this;
		}
		
	
		
		
		public Builder aliases(String[] aAliases) {
			aliases = aAliases;
			return this;
		}
		
		public Builder paths(String[] aPaths) {
			paths = aPaths;
			return this;
		}
		
		public Builder roles(String[] aRoles) {
			roles = aRoles;
			return this;
		}
		
		public Builder groups(String[] aGroups) {
			groups = aGroups;
			return this;
		}
	
		
		
		
		public Builder labels(String[] aLabels) {
			labels = aLabels;
			return this;
		}
		
		public Builder keys(String[] aKeys) {
			keys = aKeys;
			return this;
		}
 	
		public Builder values(String[] aValues) {
			values = aValues;
			return this;
		}
		
	
		
		
		
		public Builder urls(String[] aUrls) {
			urls = aUrls;
			return this;
		}
		
		public Builder ids(String[] aIds) {
			ids = aIds;
			return this;
		}
		
		public Builder names(String[] aNames) {
			names = aNames;
			return this;
		}
		
		public Builder hosts(String[] aHosts) {
			hosts = aHosts;
			return this;
		}
		
		public Builder ports(String[] aPorts) {
			ports = aPorts;
			return this;
		}
		
		public Builder scopes(String[] aScopes) {
			scopes = aScopes;
			return this;
		}

		
		
		
		public Builder prefixes(String[] aPrefixes) {
			prefixes = aPrefixes;
			return this;
		}
		
		public Builder suffixes(String[] aSuffixes) {
			suffixes = aSuffixes;
			return this;
		}
		
		public Builder patterns(String[] aPatterns) {
			patterns = aPatterns;
			return this;
		}
		
		
		
		
		public Builder token(String aToken) {
			token = aToken;
			return this;
		}
		
		public Builder modes(String[] aModes) {
			modes = aModes;
			return this;
		}
		
		public Builder levels(String[] aLevels) {
			levels = aLevels;
			return this;
		}
		

		
		
		public Builder verbose(boolean aVerbose) {
			verbose = aVerbose;
			return this;
		}
		
		public Builder strict(boolean aStrict) {
			strict = aStrict;
			return this;
		}
		
		public Builder debug(boolean aDebug) {
			debug= aDebug;
			return this;
		}
		
		
		
		
		
		public Builder trustStore(String aTrustStore) {
			trustStore = aTrustStore;
			return this;
		}
		
		public Builder keyStore(String aKeyStore) {
			keyStore = aKeyStore;
			return this;
		}
		
		
		
		
		/**
		 * Each call returns a new instance. Later setter calls on this builder do not change
		 * instances already built, except through shared arrays.
		 */
		public ServiceOptions build() {
			return new ServiceOptions( this );
		}

	}

}
