package LorbeVel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Builds AWS Signature Version 4 authorization values and holds the region table used to map
 * endpoint domains to region codes.
 */
public class Signer 
{
    public static final AwsRegion defaultRegion;
    public static final ArrayList<AwsRegion> regions;
    
 static class StringComparator implements Comparator    
    {
        private StringComparator()
        {
        }
 
        public int compareStrings(String lhs, String rhs)
        {
            return lhs.compareTo(rhs);
        }
 
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareStrings((String) lhs, (String) rhs);
        }
 
    }
 
    /**
     * Convenience overload that converts the payload text to bytes before signing.
     */
    public static String buildAuthorization(final String service, final String key, final String secret, final DateTimeValue requestTime, final String region, final String method, final String requestURL, final String payload, final Hashtable parameters) throws ODataException
    {
        return Signer.buildAuthorizationForPayload(service, key, secret, requestTime, region, method, requestURL, TextUtil.toBytes(payload), parameters);
    }
 
    /**
     * The SignedHeaders list is computed from the same prepared header set the canonical request
     * uses, so the two stay consistent; both add the host header derived from the URL.
     */
    public static String buildAuthorizationForPayload(final String service, final String key, final String secret, final DateTimeValue requestTime, final String region, final String method, final String requestURL, final byte[] payload, final Hashtable parameters) throws ODataException
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("AWS4-HMAC-SHA256");
 
        sb.append(" Credential=");
        sb.append(key).append("/");
        sb.append(credentialScope(service, requestTime, region)).append(",");
 
        sb.append(" SignedHeaders=").append(signedHeaders(prepareHeaders(parameters, requestURL, sha256HexOfBytes(payload))));
 
        final String cr = canonicalRequestForBytes(method, requestURL, payload, parameters);
        final String sts = stringToSign(service, requestTime, region, cr);
 
        final String signature = computeSignature(service, secret, requestTime, region, sts);
        sb.append(", Signature=").append(signature);
 
        return sb.toString();
    }
 
    public static String canonicalRequestNoBody(final String method, final String requestURL, final String changeSet, final Hashtable parameters) throws ODataException
    {
        return canonicalRequestForHexBody(method, requestURL, changeSet, null, parameters);
    }
 
    public static String canonicalRequestForBytes(final String method, final String requestURL, final byte[] payload, final Hashtable parameters) throws ODataException
    {
        return buildCanonicalRequest(method, requestURL, payload, null, parameters);
    }
 
    public static String canonicalRequestForHexBody(final String method, final String requestURL, final String changeSet, final String payloadHash, final Hashtable parameters) throws ODataException
    {
        return buildCanonicalRequest(method, requestURL, TextUtil.toBytes(changeSet), payloadHash, parameters);
    }
 
    /**
     * Produces the hex SHA-256 of the canonical request, not the request text itself, which is
     * what stringToSign expects as its last line.
     */
    public static String buildCanonicalRequest(final String method, final String requestURL, final byte[] payload, final String payloadHash, final Hashtable parameters) throws ODataException
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(method.toUpperCase()).append("\n");
 
        // The URL's path and query are taken from getUrlPath after setUrl; the rest of
        // this method relies on that returning the path with any query attached.
        final SecureSession u = new SecureSession();
        u.setUrl(requestURL);
 
        String path = u.getUrlPath();
        String query = "";
        // 63 is '?'. A trailing '?' with nothing after it leaves the query empty and the '?' stays
        // in the path.
        if (path.indexOf(63) != -1 && path.indexOf(63) + 1 < path.length())
        {
            query = canonicalQueryString(path.substring(path.indexOf(63) + 1));
            path = path.substring(0, path.indexOf(63));
        }
 
        // 47 is '/'. Exactly one leading slash is removed and then added back, so "a/b" and "/a/b"
        // both become "/a/b".
        if (path.indexOf(47) == 0)
        {
            path = path.substring(1);
        }
        sb.append("/").append(path).append("\n");
        sb.append(query).append("\n");
 
        final StringBuilder hb = new StringBuilder();
        String ph;
        // A caller-supplied hash wins over hashing the bytes, which lets a precomputed or
        // placeholder body hash be signed.
        if (TextUtil.isEmpty(payloadHash))
        {
            ph = sha256HexOfBytes(payload);
        }
        else
        {
            ph = payloadHash;
        }
 
        final Hashtable preparedHeaders = prepareHeaders(parameters, requestURL, ph);
        final String[] keys = TextUtil.sortedKeys(preparedHeaders);
 
        String key;
        String value;
        for (final String element : keys)
        {
            // The lookup uses the encoded name, so a header whose name changes under urlEncode
            // would not be found and get() would return null.
            key = urlEncode(element, true);
            value = ((String) preparedHeaders.get(key)).trim();
 
            hb.append(key.toLowerCase()).append(":").append(value).append("\n");
        }
 
        // The header block already ends in a newline; the extra one gives the blank line the
        // canonical form requires before the signed header list.
        sb.append(hb).append("\n");
        sb.append(signedHeaders(preparedHeaders)).append("\n");
        sb.append(ph);
 
        return sha256HexOfString(sb.toString());
    }
 
    /**
     * Derives the signing key by chaining HMACs over date, region, service and "aws4_request",
     * then signs the string to sign with it; the date must match the one in the credential scope.
     */
    public static String computeSignature(final String service, final String secret, final DateTimeValue requestTime, final String region, final String stringToSign) throws ODataException
    {
        final String dateStamp = requestTime.format("yyyyMMdd");
        final byte[] kDate = MessageDigests.hmac("AWS4" + secret, dateStamp, "SHA256");
        final byte[] kRegion = MessageDigests.hmac(kDate, region, "SHA256");
        final byte[] kService = MessageDigests.hmac(kRegion, service, "SHA256");
        final byte[] kSigning = MessageDigests.hmac(kService, "aws4_request", "SHA256");
        final byte[] signature = MessageDigests.hmac(kSigning, stringToSign, "SHA256");
        
        return TextUtil.asString(BinaryEncoder.encode(TextUtil.toByteArray(signature), 8));
 
    }
 
    /**
     * Example: 20240115/us-east-1/dynamodb/aws4_request for a request made on that day in
     * us-east-1.
     */
    public static String credentialScope(final String service, final DateTimeValue requestTime, final String region)
    {
        return requestTime.format("yyyyMMdd") + "/" + region + "/" + service + "/aws4_request";
    }
 
    public static String stringToSign(final String service, final DateTimeValue requestTime, final String region, final String canonicalRequest)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("AWS4-HMAC-SHA256").append("\n");
        sb.append(requestTime.format("yyyyMMdd'T'HHmmssZ")).append("\n");
        sb.append(credentialScope(service, requestTime, region)).append("\n");
        sb.append(canonicalRequest);
 
        return sb.toString();
    }
 
    /**
     * Names are sorted before lowercasing, so mixed-case keys could sort differently than their
     * lowercase form.
     */
    public static String signedHeaders(final Hashtable parameters)
    {
        final StringBuilder sh = new StringBuilder();
        final String[] keys = TextUtil.sortedKeys(parameters);
 
 
        for (final String element : keys)
        {
            if (sh.length() > 0)
            {
                sh.append(";");
            }
 
            sh.append(element.toLowerCase());
        }
 
        return sh.toString();
    }
 
    /**
     * When keepPathSlash is true the slash is percent-encoded; when false it is kept literally.
     * Unreserved characters pass through unchanged.
     */
    public static String urlEncode(final String url, final boolean keepPathSlash)
    {
        final StringBuilder sb = new StringBuilder();
        char ch;
        for (int i = 0; i < url.length(); i++)
        {
            ch = url.charAt(i);
 
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '~' || ch == '.')
            {
                sb.append(ch);
            }
            else if (ch == '/')
            {
                sb.append(keepPathSlash ? "%2F" : ch + "");
            }
            else
            {
                sb.append(TextUtil.percentEncode(ch, 1, false));
            }
 
        }
 
        return sb.toString();
    }
 
    /**
     * Any failure yields an empty string rather than an exception.
     */
    public static String sha256HexOfString(final String s)
    {
        try
        {
            final byte[] b = TextUtil.toBytes(s);
            return sha256HexOfBytes(b);
        }
        catch (final Exception ignored)
        {
            return "";
        }
    }
 
    public static String sha256HexOfBytes(final byte[] payload)
    {
        try
        {
            final byte[] hash = MessageDigests.digest(payload);
            return TextUtil.asString(BinaryEncoder.encode(hash, 8));
        }
        catch (final Exception ignored)
        {
            return "";
        }
    }
 
    /**
     * Each key and value is decoded then re-encoded so differently encoded inputs give one
     * canonical form; keys are sorted, and repeated keys keep all values sorted among themselves.
     */
    public static String canonicalQueryString(final String queryString) throws ODataException
    {
        final StringBuilder canonical = new StringBuilder();
 
        final String[] parts = TextUtil.split(queryString, true, '&');
        final HashMap<String,ArrayList<String>> values = new HashMap<String,ArrayList<String>>();
 
        final ArrayList<String> keys = new ArrayList<String>();
 
        for (final String part : parts)
        {
            ArrayList<String> v;
 
            String key = null;
            String value = null;
 
            // A bare key such as "flag" becomes "flag=" in the output.
            if (part.indexOf('=') == -1)
            {
                key = part;
                value = "";
            }
            else
            {
                key = part.substring(0, part.indexOf('='));
                value = part.substring(part.indexOf('=') + 1);
            }
 
            key = TextUtil.decodeUri(key);
            key = TextUtil.encodeUri(key, true);
            value = TextUtil.decodeUri(value);
            value = TextUtil.encodeUri(value, true);
 
            if (values.containsKey(key))
            {
                v = values.get(key);
            }
            else
            {
                keys.add(key);
                v = new ArrayList<String>();
                values.put(key, v);
            }
 
            v.add(value);
        }
 
        TextUtil.sort(keys, new StringComparator());
 
        boolean appended = false;
        ArrayList<String> v;
        for (int i = 0; i < keys.size(); i++)
        {
            final String key = keys.get(i);
            v = values.get(key);
 
            if (v.size() > 1)
            {
                TextUtil.sort(v, new StringComparator());
            }
 
            for (final String aV : v)
            {
                canonical.append(appended ? "&" : "").append(key).append("=").append(aV);
 
                appended = true;
            }
        }
 
        return canonical.toString();
    }
 
    /**
     * Works on a copy so the caller's table does not gain the host header; x-amz-content-sha256 is
     * overwritten with the body hash only when the caller already supplied it.
     */
    private static Hashtable prepareHeaders(final Hashtable headers, final String requestURL, final String payloadHash) throws ODataException
    {
        final Hashtable prepared = (Hashtable) headers.clone();
        prepared.put("host", Signer.getHostHeader(requestURL));
        if (headers.containsKey("x-amz-content-sha256"))
        {
            prepared.put("x-amz-content-sha256", payloadHash);
        }
        return prepared;
    }
 
    /**
     * A non-default port is appended, e.g. example.com:8443; default ports are dropped so the
     * signed host matches what is sent.
     */
    public static String getHostHeader(final String url) throws ODataException
    {
        String host = "";
        try
        {
            final ParsedUrl r = new ParsedUrl(url);
 
            host = r.getHost();
            if (!TextUtil.isEmpty(host))
            {
                if (!r.isDefaultPort())
                {
                    host += ":" + r.getPort();
                }
            }
            else
            {
                host = r.getAuthority();
                if (r.isDefaultPort())
                {
                    host = StringUtils.replace(host, ":" + r.getPort(), "");
                }
            }
        }
        catch (final Exception e)
        {
            throw ErrorFactory2.wrap(e, ErrorCode.DATA_SOURCE);
        }
        return host;
    }
 
    /**
     * Does nothing when either key is empty, leaving the request unsigned.
     */
    public static void signRequest(final HttpRequest request, final String accessKey, final String secretKey, final String uri, final String method, final String payload) throws ODataException
    {
        if (TextUtil.isEmpty(accessKey) || TextUtil.isEmpty(secretKey))
        {
            return;
        }
 
        final DateTimeValue dt = DateTimeValue.now();
        final Hashtable headers = new Hashtable();
        headers.put("x-amz-date", dt.format("yyyyMMdd'T'HHmmssZ"));
 
        int start;
        if (uri.startsWith("https://"))
        {
            start = 8;
        }
        else if (uri.startsWith("http://"))
        {
            start = 7;
        }
        else
        {
            throw ErrorFactory2.create(new ErrorBuilder.Builder().message("If access key and secret key are set, you must set URI to a valid AWS Service Endpoint. http(s)://<service name>.<region name>.amazonaws.com(/<endpoint>)").code(327683).build());
        }
 
        // Needs at least service, region and two domain labels, e.g.
        // dynamodb.us-east-1.amazonaws.com gives four parts.
        final String[] parts = TextUtil.tokenize(uri.substring(start), ".");
        if (parts.length < 4)
        {
            throw ErrorFactory2.create(new ErrorBuilder.Builder().message("If access key and secret key are set, you must set URI to a valid AWS Service Endpoint. http(s)://<service name>.<region name>.amazonaws.com(/<endpoint>)").code(327683).build());
        }
 
        final String region = Signer.getRegionFromDomain(uri);
        if (region == null)
        {
            throw ErrorFactory2.create(new ErrorBuilder.Builder().message("Could not discover AWS region from the URL domain. Must end in either amazonaws.com or amazonaws.com.cn.").code(327683).build());
        }
 
        // The service is taken as the label just before the region label.
        final int rInd = TextUtil.indexOf(parts, region);
 
        final String service = parts[rInd - 1];
        // S3 takes no SigV4 request without the payload hash
        if ("s3".equals(service)) headers.put("x-amz-content-sha256", sha256HexOfString(payload));
 
        final String authorization = Signer.buildAuthorization(service, accessKey, secretKey, dt, region, method, uri, payload, headers);
 
        request.setAuthorization(authorization);
        // Every header included in the signature, here x-amz-date, must also be sent on the
        // request or the signature will not match.
        for (Enumeration e = headers.keys(); e.hasMoreElements();)
        {
            final String header = (String) e.nextElement();
            final String value = (String) headers.get(header);
            request.addHeader(header, value);
        }
 
    }
 
    public static String getEndpoint(final String regionName) throws ODataException
    {
        return Signer.resolveEndpoint(regionName, true);
    }
 
    /**
     * Matches on region name case-insensitively and returns the code; with mustFind false an
     * unknown name returns null.
     */
    public static String resolveEndpoint(final String regionName, final boolean mustFind) throws ODataException
    {
        for (final AwsRegion ri : Signer.regions)
        {
            if (TextUtil.equalsIgnoreCase(ri.getName(), regionName))
            {
                return ri.getCode();
            }
        }
 
        if (mustFind)
        {
            throw DynamoMessages.createExceptionWithFlag("Unknown region [{0}], please select one of the following: [{1}].",TextUtil.defaultIfNull(regionName, ""),Signer.listRegionIds());
        }
 
        return null;
    }
 
    /**
     * Empty input falls back to the default region name; an unknown code returns an empty string.
     */
    public static String getRegionName(final String domain)
    {
        if (TextUtil.isEmpty(domain))
        {
            return Signer.defaultRegion.getName();
        }
 
        for (final AwsRegion ri : Signer.regions)
        {
            if (TextUtil.equalsIgnoreCase(ri.getCode(), domain))
            {
                return ri.getName();
            }
        }
 
        return "";
    }
 
    /**
     * The first region whose code and domain both occur in the text wins, so table order decides
     * ties.
     */
    public static String getRegionFromDomain(final String domain)
    {
        if (!TextUtil.isEmpty(domain))
        {
            for (final AwsRegion ri : Signer.regions)
            {
                if (TextUtil.contains(domain, ri.getCode(), true) && TextUtil.contains(domain, ri.getDomain(), true))
                {
                    return ri.getCode();
                }
            }
        }
 
        return null;
    }
 
    /**
     * Accepts either a code or a name; empty input gives the default region's display name.
     */
    public static String getRegionDisplayName(final String regionNameOrEndpoint) throws ODataException
    {
        if (TextUtil.isEmpty(regionNameOrEndpoint))
        {
            return Signer.defaultRegion.getDisplayName();
        }
 
        for (final AwsRegion ri : Signer.regions)
        {
            if (TextUtil.equalsIgnoreCase(ri.getCode(), regionNameOrEndpoint) || TextUtil.equalsIgnoreCase(ri.getName(), regionNameOrEndpoint))
            {
                return ri.getDisplayName();
            }
        }
 
        throw DynamoMessages.createExceptionWithFlag("Unknown region [{0}], please select one of the following: [{1}].",regionNameOrEndpoint,Signer.listRegionIds());
    }
 
    private static String listRegionIds()
    {
        final StringBuilder sb = new StringBuilder();
        for (final AwsRegion ri : Signer.regions)
        {
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
 
            sb.append(ri.getName());
        }
        return sb.toString();
    }
 
    /**
     * defaultRegion is created first so the same instance can be placed in the list; us-east-2
     * comes before it.
     */
    static
    {
        regions = new ArrayList<AwsRegion>();
        defaultRegion = new AwsRegion("us-east-1", "NORTHERNVIRGINIA", "amazonaws.com");
        Signer.regions.add(new AwsRegion("us-east-2", "OHIO", "amazonaws.com"));
        Signer.regions.add(Signer.defaultRegion);
        Signer.regions.add(new AwsRegion("external-1", "NORTHERNVIRGINIA", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("us-west-1", "NORTHERNCALIFORNIA", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("us-west-2", "OREGON", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("af-south-1", "CAPETOWN", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-east-1", "HONGKONG", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-east-2", "TAIPEI", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-south-2", "HYDERABAD", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-3", "JAKARTA", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-5", "MALAYSIA", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-4", "MELBOURNE", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-south-1", "MUMBAI", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-6", "NEWZEALAND", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-northeast-3", "OSAKA-LOCAL", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-northeast-3", "OSAKA", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-northeast-2", "SEOUL", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-1", "SINGAPORE", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-2", "SYDNEY", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-southeast-7", "THAILAND", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ap-northeast-1", "TOKYO", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ca-central-1", "CENTRAL", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("ca-west-1", "CALGARY", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-central-1", "FRANKFURT", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-west-1", "IRELAND", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-west-2", "LONDON", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-south-1", "MILAN", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-west-3", "PARIS", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-south-2", "SPAIN", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-north-1", "STOCKHOLM", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("eu-central-2", "ZURICH", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("il-central-1", "TELAVIV", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("mx-central-1", "MEXICOCENTRAL", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("me-south-1", "BAHRAIN", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("me-central-1", "UAE", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("sa-east-1", "SAOPAULO", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("us-gov-east-1", "GOVCLOUDEAST", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("us-gov-west-1", "GOVCLOUDWEST", "amazonaws.com"));
        Signer.regions.add(new AwsRegion("cn-north-1", "BEIJING", "amazonaws.com.cn"));
        Signer.regions.add(new AwsRegion("cn-northwest-1", "NINGXIA", "amazonaws.com.cn"));
        Signer.regions.add(new AwsRegion("us-iso-east-1", "ISOLATEDUSEAST", "c2s.ic.gov"));
        Signer.regions.add(new AwsRegion("us-isob-east-1", "ISOLATEDUSEASTB", "sc2s.sgov.gov"));
        Signer.regions.add(new AwsRegion("us-isof-east-1", "ISOLATEDUSEASTF", "csp.hci.ic.gov"));
        Signer.regions.add(new AwsRegion("us-isof-south-1", "ISOLATEDUSSOUTHF", "csp.hci.ic.gov"));
        Signer.regions.add(new AwsRegion("us-iso-west-1", "ISOLATEDUSWEST", "c2s.ic.gov"));
        Signer.regions.add(new AwsRegion("eu-isoe-west-1", "ISOLATEDEUWEST", "cloud.adc-e.uk"));
    }
}
