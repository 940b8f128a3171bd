package LorbeVel;

public class ProfileProvider extends AddressBase {
    public String authHeader;
    private String password;
    private int port;
    private String host;
    private int mode;
    private String username;
    private int scheme;
    private String domain;
    private boolean autoDetect;
    private boolean enabled;
    private String workstation;
    private String realm;
    private String authParam;
    private boolean allowFallback;
    
    public ProfileProvider() {
        this.authHeader = "";
        this.password = "";
        this.port = 80;
        this.host = "";
        this.mode = 0;
        this.username = "";
        this.scheme = 0;
        this.domain = "";
        this.autoDetect = false;
        this.enabled = true;
        this.workstation = "";
        this.realm = "";
        this.authParam = "";
        this.allowFallback = false;
    }
    
    public ProfileProvider(final String host, final int port) {
        this(host, port, "", "", 0, false);
    }
    
    /**
     * The defaults are set first, then the setters run so host, password and username go through
     * the same null handling as later updates.
     */
    public ProfileProvider(final String host, final int port, final String username, final String password, final int mode, final boolean autoDetect) {
        this.authHeader = "";
        this.password = "";
        this.port = 80;
        this.host = "";
        this.mode = 0;
        this.username = "";
        this.scheme = 0;
        this.domain = "";
        this.autoDetect = false;
        this.enabled = true;
        this.workstation = "";
        this.realm = "";
        this.authParam = "";
        this.allowFallback = false;
        this.setHost(host);
        // The password is set before the username, so the Basic header is built by the setUsername
        // call once both are present.
        this.setPassword(password);
        this.setPort(port);
        this.setMode(mode);
        this.setUsername(username);
        this.setAutoDetect(autoDetect);
    }
    
    public String getAuthHeader() {
        return this.authHeader;
    }
    
    public String getSchemeName() {
        return schemeName(this.scheme);
    }
    
    public int getScheme() {
        return this.scheme;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public String getHost() {
        return this.host;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    /**
     * With resolveNone true, mode 0 is reported as 3; every other mode is returned as stored.
     */
    public int getMode(final boolean resolveNone) {
        if (this.mode == 0 && resolveNone) {
			return 3;
		}
        return this.mode;
    }
    
    public String getUsername() {
        return this.username;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setScheme(final int scheme) {
        // Only a real change of scheme clears the header. Switching to 3 ("None") also drops the
        // stored credentials.
        if (this.scheme != scheme) {
            this.authHeader = "";
            if (scheme == 3) {
                this.username = "";
                this.password = "";
            }
        }
        this.scheme = scheme;
    }
    
    public void setAuthHeader(final String authHeader) {
        // A null header is stored as "". Setting any header switches the scheme to 2
        // ("Proprietary"), so later credential changes no longer rebuild it.
        this.authHeader = ((authHeader == null) ? "" : authHeader);
        this.scheme = 2;
    }
    
    public void setPassword(final String password) {
        this.password = ByteUtil.normalize(password);
        this.updateAuthHeader();
    }
    
    public void setPort(final int port) {
        this.port = port;
    }
    
    public void setHost(final String host) {
        this.host = ((host != null) ? host : "");
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public void setUsername(final String username) {
        this.username = ByteUtil.normalize(username);
        this.updateAuthHeader();
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setDomain(final String domain) {
        this.domain = domain;
    }
    
    public String getDomain() {
        return this.domain;
    }
    
    public void setWorkstation(final String workstation) {
        this.workstation = workstation;
    }
    
    public String getWorkstation() {
        return this.workstation;
    }
    
    public void setRealm(final String realm) {
        this.realm = realm;
    }
    
    public String getRealm() {
        return this.realm;
    }
    
    public void setAuthParam(final String authParam) {
        this.authParam = authParam;
    }
    
    public String getAuthParam() {
        return this.authParam;
    }
    
    public void setAllowFallback(final boolean allowFallback) {
        this.allowFallback = allowFallback;
    }
    
    public boolean isAllowFallback() {
        return this.allowFallback;
    }
    
    public void setAutoDetect(final boolean autoDetect) {
        // Enabling needs the desktop feature flag and throws 702 without it. Disabling is always
        // allowed.
        if (autoDetect && !ByteUtil.hasFlag(MimeBase.desktopFeatures)) {
			throw new ParseException(702,
					"Automatic proxy detection functionality is not available in android.");
		}
        this.autoDetect = autoDetect;
    }
    
    /**
     * Unknown codes map to "" rather than throwing.
     */
    public static String schemeName(final int scheme) {
        switch (scheme) {
            case 2: {
                return "Proprietary";
            }
            case 0: {
                return "Basic";
            }
            case 4: {
                return "NTLM";
            }
            case 5: {
                return "Negotiate";
            }
            case 1: {
                return "Digest";
            }
            case 3: {
                return "None";
            }
            case 6: {
                return "Automatic";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Off Windows this is always false. Otherwise only a registry value of exactly "1" counts as
     * enabled.
     */
    public static boolean readProxyEnable(final boolean ignoreErrors) throws ParseException {
        if (!MimeBase.isPlatform("windows")) {
			return false;
		}
        try {
            return RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable").equals("1");
        }
        catch (Exception e) {
            // With ignoreErrors true a failed read counts as "not enabled"; otherwise it surfaces
            // as a ParseException with code 0.
            if (!ignoreErrors) {
                throw new ParseException(0, ParseException.describe(e));
            }
            return false;
        }
    }
    
    /**
     * Off Windows, or on a read error with ignoreErrors true, this returns "".
     */
    public static String readProxyServer(final boolean ignoreErrors) throws ParseException {
        if (!MimeBase.isPlatform("windows")) {
			return "";
		}
        try {
            return RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
        }
        catch (Exception e) {
            if (!ignoreErrors) {
                throw new ParseException(0, ParseException.describe(e));
            }
            return "";
        }
    }
    
    /**
     * Every failure, including a missing registry value, is treated as "not bypassed".
     */
    public static boolean isBypassed(final String domain, final int port, final String scheme) {
        if (!MimeBase.isPlatform("windows")) {
			return false;
		}
        try {
            return matchesBypass(RegistryReader.readValue("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride"), domain, port, scheme);
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public static boolean matchesBypass(final String proxyOverride, final String domain, final int port, final String scheme) {
        try {
            if (proxyOverride == null || proxyOverride.trim().length() == 0) {
				return false;
			}
            final String[] domainNames = proxyOverride.split(";");
            for (int i = 0; i < domainNames.length; ++i) {
				domainNames[i] = domainNames[i].trim().toLowerCase();
			}
            // Input made only of separators, such as ";;", splits to an empty array.
            if (domainNames.length == 0) {
				return false;
			}
            if (scheme != null && scheme.trim().length() > 0) {
                String schemeString = scheme.trim().toLowerCase();
                if (!schemeString.endsWith("://")) {
					schemeString = String.valueOf(schemeString) + "://";
				}
                for (int i = 0; i < domainNames.length; ++i) {
                    if (domainNames[i].equals(schemeString)) {
						return true;
					}
                }
            }
            // A port of 0 or less is never compared.
            if (port > 0) {
                for (int i = 0; i < domainNames.length; ++i) {
                    if (domainNames[i].equals(String.valueOf(port) + "")) {
						return true;
					}
                }
            }
            if (domain != null && domain.trim().length() > 0) {
                final String domainString = domain.trim().toLowerCase();
                for (int i = 0; i < domainNames.length; ++i) {
                    if (domainNames[i].toLowerCase().equals(domainString)) {
						return true;
					}
                    if (domainNames[i].contains("*")) {
                        boolean bMatch = false;
                        String domainRemainder = domainString;
                        String domainNameRemainder = domainNames[i];
                        // wildcard match of the host against the bypass entry
                        while (domainRemainder.length() > 0 && domainNameRemainder.length() > 0) {
                            if (domainNameRemainder.equals("*")) {
                                bMatch = true;
                                break;
                            }
                            if (domainNameRemainder.charAt(0) == '*') {
                                while (domainNameRemainder.length() > 0 && domainNameRemainder.charAt(0) == '*') {
									domainNameRemainder = domainNameRemainder.substring(1);
								}
                                if (domainNameRemainder.length() == 0) {
                                    bMatch = true;
                                    break;
                                }
                                final int starIndex = domainNameRemainder.indexOf("*");
                                String segment = "";
                                if (starIndex < 0) {
									segment = domainNameRemainder;
								} else {
									segment = domainNameRemainder.substring(0, starIndex);
								}
                                // Only the first occurrence of the literal segment is tried; the
                                // remainder is moved to it so the next pass compares it literally.
                                final int segmentIndex = domainRemainder.indexOf(segment);
                                if (segmentIndex < 0) {
									break;
								}
                                domainRemainder = domainRemainder.substring(segmentIndex);
                            }
                            else {
                                final int starIndex = domainNameRemainder.indexOf("*");
                                if (starIndex < 0) {
                                    if (domainNameRemainder.equals(domainRemainder)) {
                                        bMatch = true;
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    // If the host is shorter than the pattern prefix, substring
                                    // throws and the outer catch returns false.
                                    final String s0 = domainRemainder.substring(0, starIndex);
                                    final String s1 = domainNameRemainder.substring(0, starIndex);
                                    if (!s0.equals(s1)) {
										break;
									}
                                    domainRemainder = domainRemainder.substring(starIndex);
                                    domainNameRemainder = domainNameRemainder.substring(starIndex);
                                }
                            }
                        }
                        if (bMatch) {
							return true;
						}
                    }
                }
            }
        }
        catch (Exception ex) {}
        return false;
    }
    
    /**
     * The header is cleared unless both username and password are non-empty. Only scheme 0 (Basic)
     * builds a header; other schemes keep whatever header they already had.
     */
    private void updateAuthHeader() {
        if (this.username.length() == 0 || this.password.length() == 0) {
			this.authHeader = "";
			return;
		}
        switch (this.scheme) {
            case 0: {
                this.authHeader = "Basic " + ByteUtil.encode(1, String.valueOf(this.username) + ":" + this.password);
                break;
            }
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
