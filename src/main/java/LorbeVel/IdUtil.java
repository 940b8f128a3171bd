package LorbeVel;

class IdUtil{

	/**
	 * The hex ID mixes the cache hash, the current time and a fresh object hash, then fits the
	 * bytes to addTo and then to 8.
	 */
	public static String generateId(ConfigurableProcessor cache, int addTo){
		long time = System.currentTimeMillis();
		time += (long) cache.hashCode() + new Object().hashCode();
		return StringUtil.toHex(StringUtil.fit(8, StringUtil.fit(addTo, StringUtil.toBytes("" + cache.hashCode() + time))));
	}

	/**
	 * Takes the address from a "Name <addr>" username and appends its domain to an ID that has no
	 * "@".
	 */
	public static String appendDomain(String id, String username){
		// The check is ">= 0", so a username that starts with "<" is also unwrapped.
		if(username.indexOf("<") >= 0){
			int start = username.indexOf("<") + 1;
			if(start > 0){
				int end = username.indexOf(">", start);
				if(end > start){
					username = username.substring(start, end);
				}else{
					username = username.substring(start);
				}
			}
		}
		if(id.indexOf("@") < 0){ // check if e-mail id
			String domain = "";
			int ind = username.indexOf("@");
			if(ind > 0){
				domain = username.substring(ind);
			}else{
				domain = "@" + username;
			}
			// The domain is not appended twice.
			if(id.indexOf(domain) < 0){
				id += domain;
			}
		}
		return id;
	}


}
