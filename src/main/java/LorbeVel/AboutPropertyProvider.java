package LorbeVel;

import java.util.Vector;

// Provides the "_about" virtual properties.
class AboutPropertyProvider extends PropertyProvider {
	private CallContext2 context = null;
		
	public String nameFilter = "*";
	
	Vector supportedKeys = new Vector();
	
	public AboutPropertyProvider(CallContext2 context) {
        super();

        name = "_about";
        
        this.context = context;
        
        supportedKeys.add("nodeid");
        supportedKeys.add("ec2nodeid");
        supportedKeys.add("ec2instanceid");
        supportedKeys.add("sno");
        supportedKeys.add("approot");
        supportedKeys.add("appbin");
        supportedKeys.add("env");
	}
	
	@Override
	public AttributeItem subset(String namePattern, boolean tryHarder) {
		AboutPropertyProvider p = new AboutPropertyProvider(context);
		p.nameFilter = namePattern;
		
		return p;
	}

	@Override
	public void setValue(String key, String value) {
	}
	
	@Override
	public String getValue(String key, boolean findRealValue) {
		String result = null;
		
		// Every supported key yields "" rather than null when its source is null, except
		// ec2instanceid, which is returned as read.
		if (key.equalsIgnoreCase("nodeid"))	{
			result = LicenseKeyCodec.getMachineId();
			if (result == null)
				result = "";
		}
		else if (key.equalsIgnoreCase("sno")) {
			result = context.environment.serialNumber;
			if (result == null)
				result = "";
		} else if (key.equalsIgnoreCase("approot")) {
			result = context.environment.appRoot;
			if (result == null)
				result = "";
		} else if (key.equalsIgnoreCase("appbin")) {
			result = context.environment.appBin;
			if (result == null)
				result = "";
		} else if (key.equalsIgnoreCase("env")) {
			result = "jdbc";
			if (result == null)
				result = "";
		} else if (key.equalsIgnoreCase("ec2nodeid")) {
			String ec2InstanceId = StatementFactory.getInstanceId();
			result = !ItemUtils.isBlank(ec2InstanceId) ? LicenseKeyCodec.hashMachineName(ec2InstanceId) : "";
		} else if (key.equalsIgnoreCase("ec2instanceid")) {
			result = StatementFactory.getInstanceId();
		}
		
		return result;
	}

	@Override
	public Vector getKeys(String wildcard, boolean flags) {
		if (wildcard == null)
			wildcard = "*";
		
		Vector result = new Vector();
		for (Object k : supportedKeys) {
			String key = (String) k;
			if (matchesWildcard(wildcard, key) && matchesWildcard(nameFilter, key))
				result.add(key);
		}
		
		return result;
	}
	
	// The pattern is a key pattern such as "*:*" or "env", matched as stored items match it: the
	// keys have no prefix, which a "*" prefix accepts, and the name part is matched against the key.
	private static boolean matchesWildcard(String pattern, String text) {
		if (pattern == null)
			return true;
		KeyInfo2 info = ItemUtils.parseKey(pattern, false);
		if (info == null || (info.source != null && !GlobMatcher.matches("", info.source)))
			return false;
		return GlobMatcher.matchesIgnoreCase(text, info.passphrase);
	}
}
