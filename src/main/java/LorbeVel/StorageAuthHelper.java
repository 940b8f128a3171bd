package LorbeVel;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Static helpers that build authenticated requests for Azure storage.
 *
 */

public class StorageAuthHelper {

    /**
     * Creates an HttpRequest from the connection and properties of the session.
     *
     */

    public static HttpRequest createRequest(DataSession txn, String resource, String method, HashMap headers, int contentLength) throws ODataException {
        // The session is released before its parameters and connection are read.
        txn.release();

        String account = txn.getParam("ADLGen2Account");
        SchemaAccess sa = txn.getConnection();
        Parameters params = txn.getProperties();
        String uri = resource;
        return buildRequest(sa, params, uri, account, method, headers, contentLength);
    }

    /**
     * Creates an HttpRequest and adds the authentication and the headers to it.
     *
     * @return an instance of HttpRequest
     *
     * @throws ODataException
     */

    public static HttpRequest buildRequest(SchemaAccess sa, Parameters params, String uri, String account, String method, HashMap headers, int contentLength) throws ODataException {
        HttpRequest request = new HttpRequest(params, sa.getLogger());
        request.setUrl(uri);
        request.setContentType(null);
        // The timeout is fixed and is not taken from the parameters.
        request.setTimeout(10000000);

        String authScheme = sa.getProperty("authscheme");
        String accessToken = params.get("token");
        String sharedKey = params.get("AccessKey");
        String sAS = params.get("AzureSharedAccessSignature");

        boolean isAzureSharedKeyAuth = isSharedKeyAuth(authScheme);
        // OAuth is checked first, so a bearer token takes priority over a shared key or SAS.
        if (isOAuth(sa)) {
            CloudEndpoints.requireValue(accessToken, "OAuthAccessToken");
            request.setAuthorization("Bearer " + accessToken);
        } else if (CloudEndpoints.needsConsent(isAzureSharedKeyAuth, "AccessKey", authScheme, sharedKey)) {
            CloudEndpoints.requireValue(sharedKey, "AzureAccessKey");

            // The date and version headers must be added before signing, because the signature
            // covers the headers.
            headers = addDefaultHeaders(headers);
            // A content length of -1 is signed as an empty line rather than as "-1".
            String authorizationHeader = createSharedKeyHeader(sharedKey, account, uri, method, (contentLength == -1) ? "" : StringUtils.valueOf(contentLength), "", headers);
            request.setAuthorization(authorizationHeader);
        } else if (CloudEndpoints.needsConsent(isAzureSharedKeyAuth, "AzureStorageSAS", authScheme, sAS)) {
            CloudEndpoints.requireValue(sAS, "AzureSharedAccessSignature");
            // A leading "?" is removed so that the SAS appends cleanly; "?sv=x" added to "/f?a=1"
            // gives "/f?a=1&sv=x".
            if (sAS.startsWith("?")) {
                sAS = sAS.substring(1);
            }
            String qSymbol = (StringUtils.contains(uri, "?", true)) ? "&" : "?";
            request.setUrl(uri + qSymbol + sAS);
        }

        // Headers are set after signing, so they must not change between signing and sending.
        if (headers != null) {
            for (Enumeration e = StringUtils.enumerateKeys(headers); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String) headers.get(key);
                request.setHeader(key, value);
            }
        }

        return request;
    }

    private static boolean isSharedKeyAuth(String authScheme) {
        return StringUtils.arrayContains(new String[]{"AzureAD", "AzureServicePrincipal", "AzureServicePrincipalCert", "AzureStorageSAS", "AccessKey"}, authScheme, true);
    }

    public static boolean isOAuth(SchemaAccess sa) {
        String authScheme = sa.getProperty("authscheme");
        String accessToken = sa.getProperty("oauthaccesstoken");
        return CloudEndpoints.needsConsentForScopes(isSharedKeyAuth(authScheme), new String[]{"AzureAD", "AzureServicePrincipal", "AzureServicePrincipalCert"}, authScheme, accessToken);
    }

    /**
     * This method adds the default required headers of the REST request.
     *
     *
     * @param headers which contains a list of header elements.
     *
     */

    public static HashMap addDefaultHeaders(HashMap headers) {
        if (headers == null) {
            headers = new HashMap();
        }
        if (!headers.containsKey("x-ms-date")) {
            // Formats the current time as an RFC 1123 style date with a literal GMT suffix.
            String now = DateTimeValue.now().format("EEE, dd MMM yyyy HH:mm:ss") + " GMT";
            headers.put("x-ms-date", now);
        }
        if (!headers.containsKey("x-ms-version")) {
            headers.put("x-ms-version", "2018-03-28");
        }
        return headers;
    }

    /**
     * Signs the canonical string with the shared key and returns the base 64 encoded
     * result as a SharedKey authorization value.
     *
     * @param sharedKey  the shared access key
     * @param account    the storage account
     * @param uri        the request uri
     * @param method     Type of Http call
     * @param accesskey  the content length value
     * @param stringType the content type value
     * @param headers    contains a list of header values
     *
     * @return the SharedKey authorization value.
     *
     */

    public static String createSharedKeyHeader(String sharedKey, String account, String uri, String method, String accesskey, String stringType, HashMap headers) throws ODataException {
        String s;
        try {
            s = buildCanonicalString(account, uri, method, accesskey, stringType, headers);
        } catch (URISyntaxException e) {
            throw ErrorFactory2.wrap(e);
        }
        DigestWrapper digest = new DigestWrapper();
        // Algorithm id 13 is used with the decoded shared key as salt and the canonical string as
        // key; the base64 result becomes the signature.
        digest.setAlgorithmId(13);
        digest.setEnabled(false);
        digest.setSalt(StringUtils.fromBase64(sharedKey));
        digest.setKey(StringUtils.toBytes(s));
        digest.reset();

        String mac = StringUtils.toBase64(digest.getDigest());
        return "SharedKey " + account + ":" + mac;
    }

    public static String buildCanonicalString(String account, String uri, String method, String accesskey, String stringType, HashMap headers)
            throws URISyntaxException, ODataException {
        // Only method, content length and content type carry values; every other standard header
        // line is signed as empty.
        return buildStringToSign(account, uri, method, "", "", accesskey, "", stringType, "", "", "", "", "", "", headers);

    }

    /**
     * Combines all the parameters into the string that is signed.
     *
     * @param account            the storage account
     * @param uri                the request uri
     * @param method             Type of Http call.
     * @param contentEncoding    Content Encoding.
     * @param contentLanguage    Content Language.
     * @param contentLength      Length of the content.
     * @param contentMd5         contentMd5
     * @param stringType         the content type
     * @param date               Date.
     * @param ifModifiedSince    HttpHeader
     * @param ifMatch            HttpHeader
     * @param ifNoneMatch        HttpHeader
     * @param ifUnmodifiedSince  HttpHeader
     * @param range              HttpHeader
     *
     * @param headers            HashMap which contains all the header values
     *
     *
     * @return a string which encodes all the above parameters.
     *
     */

    public static String buildStringToSign(String account,
                                           String uri,
                                           String method,
                                           String contentEncoding,
                                           String contentLanguage,
                                           String contentLength,
                                           String contentMd5,
                                           String stringType,
                                           String date,
                                           String ifModifiedSince,
                                           String ifMatch,
                                           String ifNoneMatch,
                                           String ifUnmodifiedSince,
                                           String range,
                                           HashMap headers)
            throws URISyntaxException, ODataException {

        StringBuilder s = new StringBuilder();
        appendLine(s, method);
        appendLine(s, contentEncoding);
        appendLine(s, contentLanguage);
        appendLine(s, contentLength);
        appendLine(s, contentMd5);
        appendLine(s, stringType);
        appendLine(s, date);
        appendLine(s, ifModifiedSince);
        appendLine(s, ifMatch);
        appendLine(s, ifNoneMatch);
        appendLine(s, ifUnmodifiedSince);
        appendLine(s, range);
        if (headers != null) {
            // Headers are signed in sorted key order, so the signature does not depend on map
            // iteration order.
            for (String key : StringUtils.sortedKeys(headers)) {
                String value = (String) headers.get(key);
                appendHeader(s, key, value);
            }
        }
        // File is used only to take the path form of the uri; a leading slash is removed before
        // the account is prefixed.
        File reference = new File(uri.indexOf('?') > -1 ? uri.substring(0, uri.indexOf('?')) : uri);
        String absolutePath = reference.getPath();
        if (!StringUtils.isEmpty(absolutePath)
                && absolutePath.startsWith("/")) {
            absolutePath = absolutePath.substring(1);
        }
        s.append("/").append(account);
        if (!StringUtils.isEmpty(absolutePath)) {
            s.append("/").append(StringUtils.encodePath(absolutePath));
        } else {
            s.append("/");
        }
        for (NamedPair pair : parseQueryParams(uri)) {
            s.append('\n').append(pair.name).append(':').append(pair.value);
        }
        return s.toString();
    }

    private static ArrayList<NamedPair> parseQueryParams(String uri)
            throws ODataException {
        ArrayList<NamedPair> list = new ArrayList<>();
        if (StringUtils.isEmpty(uri)) {
            return list;
        }
        int queryIndex = uri.indexOf('?');
        if (queryIndex > -1) {
            String paramStr = uri.substring(queryIndex + 1);
            for (String param : StringUtils.split(paramStr, true, '&')) {
                // Parameters without "=" are dropped; names are lowercased and both parts decoded
                // before sorting by name.
                if (param.indexOf('=') > -1) {
                    String tmp[] = StringUtils.split(param, true, '=');
                    list.add(new NamedPair(
                            StringUtils.decode(tmp[0].toLowerCase()), StringUtils
                            .decode(tmp[1])));
                }
            }

        }
        StringUtils.sort(list, new ParamNameComparator());
        return list;
    }

    private static void appendLine(StringBuilder sb, String s) {
        sb.append(s).append('\n');
    }

    private static void appendHeader(StringBuilder sb, String key, String value) {
        sb.append(key).append(':').append(value).append('\n');
    }

    static class ParamNameComparator implements Comparator {
        private ParamNameComparator() {
        }

        public int compareNames(NamedPair o1, NamedPair o2) {
            return StringUtils.compare(o1.name, o2.name);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((NamedPair) o1, (NamedPair) o2);
        }
    }

}
