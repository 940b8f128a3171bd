package LorbeVel;

import java.util.Hashtable;

public class JwtAssertion {

    // Map the signature algorithm name to an index used in subsequent switch statements.
    private static final String[] ALGORITHM_NAMES = {"HS256", "HS384", "HS512",
                                                     "RS256", "RS384", "RS512",
                                                     "ES256", "ES384", "ES512"};

    private PkceParams settings;

    private JwtAssertion(PkceParams settings) {
        this.settings = settings;
    }

    public static String buildAssertion(PkceParams params) throws ODataException {
        // The assertion is the base64url header and claims joined by a dot, followed by a dot and
        // the base64url signature; each call builds a fresh instance, so settings are read once
        // per token.
        return new JwtAssertion(params).buildToken();
    }

    private static int indexOfAlgorithm(String name) throws ODataException {
        // The returned index doubles as the algorithm code in every switch below, so the order of
        // ALGORITHM_NAMES must not change: 0-2 are HMAC, 3-5 RSA, 6-8 ECDSA.
        int idx = StringUtils.indexOf(ALGORITHM_NAMES, name);
        // Matching is on the exact name, so an unlisted or null algorithm stops the build here,
        // before any key or certificate is read.
        if (idx == -1) {
            throw ErrorMessages.dataSourceError("Unknown JWT signature algorithm.");
        }
        return idx;
    }

    // Sign an HMAC
    private byte[] signHmac(String dataToSign, String key, int algo) throws ODataException {
        try {
            DigestWrapper hash = new DigestWrapper();
            // Only indexes 0-2 reach this method; any other value leaves the algorithm id unset.
            if (algo == 0)
                hash.setAlgorithmId(13);
            else if (algo == 1)
                hash.setAlgorithmId(14);
            else if (algo == 2)
                hash.setAlgorithmId(15);
            hash.setEnabled(false);
            // The secret goes in as the salt and the signing input as the key string; the digest
            // is taken after reset.
            hash.setSalt(StringUtils.toBytes(key));
            hash.setKeyString(dataToSign);
            hash.reset();
            return hash.getDigest();
        } catch (Exception e) {
            throw ErrorMessages.wrapError(e, "Could not sign the JWT assertion:");
        }
    }

    // Sign an RSA assertion
    private byte[] signRsa(String dataToSign, int certType, String certPath, String certPw,
        String certSubject, int algo) throws ODataException {
        try {
            RsaSigner signer = new RsaSigner(null, new Object());
            // Only indexes 3-5 reach this method; the mode follows the index in order, so RS256
            // uses 2, RS384 uses 3, RS512 uses 4.
            if (algo == 3)
                signer.setSignatureMode(2);
            else if (algo == 4)
                signer.setSignatureMode(3);
            else if (algo == 5)
                signer.setSignatureMode(4);

            // With no password, the key is loaded through the extra configuration argument instead
            // of a password.
            if (StringUtils.isEmpty(certPw)) {
                signer.configureKey(certType, certPath, "", certSubject, "UseInternalSecurityAPI=true");
            } else {
                signer.configureKey(certType, certPath, certPw, certSubject);
            }
            signer.setData(dataToSign);
            signer.sign();
            return signer.getOutput();
        } catch (Exception e) {
            throw ErrorMessages.wrapError(e, "Could not sign the JWT assertion:");
        }
    }

    // Sign an ECDSA assertion
    private byte[] signEcdsa(String dataToSign, int certType, String certPath, String certPw,
        String certSubject, int algo) throws ODataException {
        try {
            CertificateLoader cf = new CertificateLoader();
            if (StringUtils.isEmpty(certPw)) {
                cf.loadKey(certType, certPath, "", certSubject, "UseInternalSecurityAPI=true");
            } else {
                cf.loadKey(certType, certPath, certPw, certSubject);
            }
            SymmetricCipherWrapper ec = new SymmetricCipherWrapper();
            // Only indexes 6-8 reach this method; the output length follows the index in order, so
            // ES256 uses 2, ES384 uses 3, ES512 uses 4.
            if (algo == 6)
                ec.setOutputLength(2);
            else if (algo == 7)
                ec.setOutputLength(3);
            else if (algo == 8)
                ec.setOutputLength(4);
            // The signer takes the key loaded above, so the certificate must load before the
            // signer is configured.
            ec.setHashAlgorithm(cf.getPem());
            ec.setKeyText(dataToSign);
            ec.finish();
            return ec.getOutput();
        } catch (Exception e) {
            throw ErrorMessages.wrapError(e, "Could not sign the JWT assertion:");
        }
    }

    // Build the JOSE JWT header.
    private String headerJson() throws ODataException {
        JsonBuilder json = new JsonBuilder();
        json.setPrettyPrint(false);
        // typ and alg are added first; extra header parameters follow in sorted key order, so the
        // header text is the same for the same settings.
        addClaim(json, "typ", "JWT");
        addClaim(json, "alg", settings.getAlgorithm());
        Hashtable header = settings.getHeaderParams();
        for (String key : StringUtils.sortedKeys(header, true)) {
            addClaim(json, key, header.get(key));
        }
        return json.toString();
    }

    // Build the JWT claims.
    private String claimsJson() throws ODataException {
        JsonBuilder json = new JsonBuilder();
        json.setPrettyPrint(false);
        int expireSec = settings.getExpirySeconds();

        // Issued-at is in whole seconds since the epoch; a configured value above zero replaces
        // the current time.
        long iat = StringUtils.now().getTime() / 1000;
        if (settings.getIssuedAt() > 0) {
            iat = settings.getIssuedAt();
        }

        // The issuer is checked before any claim is added, so a missing issuer fails before the
        // claims are serialized.
        if (StringUtils.isEmpty(settings.getIssuer())) {
            throw ErrorMessages.dataSourceError("The OAuthJWTIssuer property must be specified.");
        }
        if (!StringUtils.isEmpty(settings.getScope())) {
            addClaim(json, "scope", settings.getScope());
        }
        if (!StringUtils.isEmpty(settings.getAudience())) {
            addClaim(json, "aud", settings.getAudience());
        }

        // A claims source, when present, may override the issued-at and expiration times.
        long iatClaim = iat;
        // With the current time at 1700000000 and an expiry of 3600 seconds, exp is 1700003600.
        long expClaim = iat + expireSec;
        if (settings.getClaimsSource() != null) {
            // A claims-source value replaces the computed one only when it parses as a number;
            // otherwise the computed value stays.
            iatClaim = StringUtils.parseLong(settings.getClaimsSource().getValue("OAuthJWTIssuedAt"), iatClaim);
            expClaim = StringUtils.parseLong(settings.getClaimsSource().getValue("OAuthJWTExpiration"), expClaim);
        }

        addClaim(json, "iss", settings.getIssuer());
        addClaim(json, "iat", iatClaim);
        addClaim(json, "exp", expClaim);
        // A null or empty subject is left out by addClaim instead of being written empty.
        addClaim(json, "sub", settings.getSubject());

        Hashtable claims = settings.getClaims();
        // Custom claims come last in sorted order; one with the same key as a standard claim is
        // written after it.
        for (String key : StringUtils.sortedKeys(claims, true)) {
            addClaim(json, key, claims.get(key));
        }
        return json.toString();
    }

    // Add a single claim to the JSON header or claims object.
    // Null values and empty strings are skipped.
    private void addClaim(JsonBuilder json, String key, Object value) throws ODataException {
        // Null values and empty strings are dropped, so optional claims need no separate check at
        // the call site.
        if ((value == null) || ((value instanceof String) && StringUtils.isEmpty(value.toString()))) {
            return;
        }
        // The JSON type comes from the Java type: strings, booleans and numbers keep their type,
        // and anything else is written as an object.
        int ltype = (value instanceof String) ? LocationType.STRING
                    : (value instanceof Boolean) ? LocationType.BOOLEAN
                    : ConfigLoader.isNumber(value) ? LocationType.NUMBER : LocationType.OBJECT;
        json.addEntry("/json/" + key, value.toString(), ltype);
    }

    // Build the JSON Web Token.
    private String buildToken() throws ODataException {
        int certType = settings.getCertType();
        String certPath = settings.getCertPath();
        String certPw = settings.getCertPassword();
        String certSubject = settings.getCertSubject();
        int algo = indexOfAlgorithm(settings.getAlgorithm());
        String secret = settings.getSecret();

        // Key material is checked up front, so a missing secret or certificate fails before any
        // JSON is built.
        switch (algo) {
        case 0: // HS256
        case 1: // HS384
        case 2: // HS512
            if (StringUtils.isEmpty(secret)) {
                throw ErrorMessages.dataSourceError("The OAuthJWTEncryptionKey must be specified when using an HMAC signature.");
            }
            break;
        default:
            // A negative certificate type counts as unset.
            if (certType < 0) {
                throw ErrorMessages.dataSourceError("The OAuthJWTCertType must be specified.");
            }
            if (StringUtils.isEmpty(certPath) || StringUtils.isEmpty(certSubject)) {
                throw ErrorMessages.dataSourceError("The OAuthJWTCert and OAuthJWTCertSubject properties must be specified when using a signing certificate.");
            }
            break;
        }

        // Combine the base64url header and claims into a single string.
        String header64 = StringUtils.encodeBase64Url(headerJson());
        String claims64 = StringUtils.encodeBase64Url(claimsJson());
        // The signature covers exactly this text, so the header and claims must not be encoded
        // again after this point.
        String dataToSign = header64 + "." + claims64;

        // Sign the header and claims and append the signature as the third field of the token.
        byte[] signature = null;
        switch (algo) {
        case 0: // HS256
        case 1: // HS384
        case 2: // HS512
            signature = signHmac(dataToSign, secret, algo);
            break;
        case 3: // RS256
        case 4: // RS384
        case 5: // RS512
            signature = signRsa(dataToSign, certType, certPath, certPw, certSubject, algo);
            break;
        case 6: // ES256
        case 7: // ES384
        case 8: // ES512
            signature = signEcdsa(dataToSign, certType, certPath, certPw, certSubject, algo);
            break;
        }

        // Every index from indexOfAlgorithm falls into one of the cases above, so a signature is
        // always set here.
        String signature64 = StringUtils.encodeBase64Url(signature);
        return header64 + "." + claims64 + "." + signature64;
    }
}
