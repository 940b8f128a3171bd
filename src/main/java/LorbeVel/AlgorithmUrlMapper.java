package LorbeVel;

/**
 * Maps the names of digest, signature and canonicalization algorithms (e.g. "SHA256",
 * "RSA-SHA256", "exc-c14n") to the URIs XML Signature and XML Encryption name them by, and digest
 * URIs back to names. An unknown name leaves the output empty.
 */
class AlgorithmUrlMapper {
    private static final String[][] DIGESTS = {
        { "SHA1", "http://www.w3.org/2000/09/xmldsig#sha1" },
        { "SHA224", "http://www.w3.org/2001/04/xmldsig-more#sha224" },
        { "SHA256", "http://www.w3.org/2001/04/xmlenc#sha256" },
        { "SHA384", "http://www.w3.org/2001/04/xmldsig-more#sha384" },
        { "SHA512", "http://www.w3.org/2001/04/xmlenc#sha512" },
        { "MD5", "http://www.w3.org/2001/04/xmldsig-more#md5" },
        { "RIPEMD160", "http://www.w3.org/2001/04/xmlenc#ripemd160" },
    };

    private static final String[][] CANONICALIZATIONS = {
        { "C14N", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" },
        { "C14N-COMMENTS", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments" },
        { "EXC-C14N", "http://www.w3.org/2001/10/xml-exc-c14n#" },
        { "EXC-C14N-COMMENTS", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments" },
        { "C14N11", "http://www.w3.org/2006/12/xml-c14n11" },
        { "ENVELOPED", "http://www.w3.org/2000/09/xmldsig#enveloped-signature" },
    };

    private static final String[][] SIGNATURES = {
        { "RSA-SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1" },
        { "RSA-MD5", "http://www.w3.org/2001/04/xmldsig-more#rsa-md5" },
        { "RSA-SHA224", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224" },
        { "RSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" },
        { "RSA-SHA384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384" },
        { "RSA-SHA512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512" },
        { "ECDSA-SHA1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1" },
        { "ECDSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256" },
        { "ECDSA-SHA384", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384" },
        { "ECDSA-SHA512", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512" },
        { "HMAC-SHA1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1" },
        { "HMAC-SHA256", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256" },
        { "HMAC-SHA384", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384" },
        { "HMAC-SHA512", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512" },
    };

    AlgorithmUrlMapper() {
    }

    /**
     * @param owner the component the mapper works for (not needed for the mapping)
     * @param context its context (not needed for the mapping)
     */
    AlgorithmUrlMapper(Object owner, Object context) {
        this();
    }

    /** The name in upper case without "-" between the algorithm and its size ("SHA-256"). */
    private static String key(String name) {
        String k = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (k.matches("SHA-\\d+"))
            k = k.replace("-", "");
        if (k.equals("RIPEMD-160"))
            k = "RIPEMD160";
        return k;
    }

    private static String find(String[][] table, int from, int to, String value) {
        for (String[] row : table) {
            if (row[from].equalsIgnoreCase(value))
                return row[to];
        }
        return null;
    }

    /**
     * Writes the URI of the digest or canonicalization algorithm to the output.
     */
    public void toUrl(String name, TextBuffer3 output) {
        String url = find(DIGESTS, 0, 1, key(name));
        if (url == null)
            url = find(CANONICALIZATIONS, 0, 1, key(name));
        output.setText(url == null ? "" : url);
    }

    /**
     * Writes the URI of the signature algorithm (e.g. "RSA-SHA256") to the output.
     */
    public void toSignatureUrl(String name, TextBuffer3 output) {
        String url = find(SIGNATURES, 0, 1, key(name));
        output.setText(url == null ? "" : url);
    }

    /**
     * Writes the name of the digest algorithm the URI (or name) stands for, e.g. "SHA256".
     */
    public void toName(String urlOrName, TextBuffer3 output) {
        String name = find(DIGESTS, 1, 0, urlOrName.trim());
        if (name == null && find(DIGESTS, 0, 1, key(urlOrName)) != null)
            name = key(urlOrName);
        output.setText(name == null ? "" : name);
    }

    /** Whether the algorithm URI is the given one (case and surrounding space ignored). */
    public static boolean urlMatches(String url, String algorithm) {
        return url != null && algorithm != null && url.trim().equalsIgnoreCase(algorithm.trim());
    }

    /**
     * Returns the object to its initial state; subclasses that keep state clear it here.
     */
    public void reset() {
    }
}
