package LorbeVel;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * <p>
 * This component represents an OCSP request/response.
 * </p>
 */
public class OcspRequest {
    /**
     * This property contains the hash algorithm used to generate request.
     */
    private String hashAlgorithm = "sha1";

    /**
     * This method sets the hash algorithm used to generate request.
     * @param hashAlgorithm Name of the algorithm.
     */
    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * This property contains the issuer certificate, which is also trusted
     * to sign the response.
     */
    private byte[] signingCertificate = ConfigurableProcessor.DEFAULT_BYTES;

    private Vector requestCertificates = new Vector();

    private Vector pendingItems = new Vector();

    private Vector<TaggedField> requestExtensions = new Vector<>();

    private String requestorName = "";

    /**
     * This method sets the issuer certificate of the checked certificates.
     * @param certificate The certificate in raw form.
     */
    public void setSigningCertificate(byte[] certificate) {
        // The bytes are copied, so later changes to the caller's array do not alter the issuer
        // used for CertIds and response checks.
        this.signingCertificate = StringUtil.cloneBytes(certificate);
    }

    /**
     * Used to build request. Tis method adds certificate information must be checked
     * within current request.
     * @param certificate The certificate in raw form.
     */
    public void addRequestCertificate(byte[] certificate) {
        // The array is stored as given, not copied; its position here must match the position of
        // its single response, because parseResponse pairs them by index.
        requestCertificates.add(certificate);
    }

    /**
     * This method creates request for futher transmission.
     * @return Binary representation of the request.
     */
    public byte[] getEncoded() {
        // Builds the TBSRequest: optional [1] requestor name, the request list, then optional [2]
        // extensions. The order matters to the encoding and to the signature computed over these
        // exact bytes.
        DerOutput treq = new DerOutput();
        treq.beginSequence();
        
        if (!StringUtil.isEmpty(requestorName)) {
            treq.beginTag(0xA1);
            
            // Output requestor name
            writeRequestorName(treq, requestorName);
            
            treq.endTag();
        }
        
        // Write request list
        treq.beginSequence();
        for(int i = 0; i < requestCertificates.size(); i++) {
            treq.beginSequence();
            // Every CertId is built from the same issuer certificate and hash algorithm, so all
            // checked certificates must share one issuer.
            CertId certId = createCertId(hashAlgorithm,
                signingCertificate, (byte[])requestCertificates.get(i));
            DerWriter codec = new DerWriter();
            certId.encode(codec);
            treq.writeRaw(codec.getBytes());
            treq.endSequence();
        }
        treq.endSequence();

        // Write extensions
        if (requestExtensions.size() > 0) {
            treq.beginTag(0xA2);
            writeExtensions(treq, requestExtensions);
            treq.endTag();
        }

        treq.endSequence();
        
        DerOutput result = new DerOutput();
        result.beginSequence();
        
        // The signature is computed over these encoded bytes, so nothing may be added to treq
        // after this point.
        byte[] encodedTreq = treq.toByteArray();

        // Write tbs request
        result.writeRaw(encodedTreq);

        // Write signature
        if (signerCert != null) {
            result.beginTag(0xA0);
            writeRequestorSignature(result, encodedTreq, signerCert);
            result.endTag();
        }
        
        result.endSequence();
        
        return result.toByteArray();
    }

    /**
     * This method encodes requestor name.
     * @param enc DER encoder for data.
     * @param requestorName Name of the requestor.
     */
    private static void writeRequestorName(DerOutput enc, String requestorName) {
        // Empty names write nothing; getEncoded also skips the [1] wrapper in that case, so no
        // empty tag is produced.
        if (StringUtil.isEmpty(requestorName)) {
            return;
        }

        // Parse the name fist.
        int i = requestorName.indexOf(':');
        if (i < 0) {
            throw new ParseException(202, 
                "Bad format in RequestorName");
        }
        
        // The prefix is matched case-insensitively and by startsWith, so both "URI" and "uri2"
        // select type 6.
        String generalName = requestorName.substring(0, i).toLowerCase();
        String value = requestorName.substring(i + 1);
        int generalNameId = 0;
        
        GeneralNameValue name = new GeneralNameValue();
        name.value = value;
        
        if (generalName.startsWith("email")) {
            generalNameId = 1;
        } else if(generalName.startsWith("uri")) {
            generalNameId = 6;
        } else if(generalName.startsWith("dns")) {
            generalNameId = 2;
        } else if(generalName.startsWith("rid")) {
            generalNameId = 8;
        } else if(generalName.startsWith("ip")) {
            generalNameId = 7;
        } else if(generalName.startsWith("dirname")) {
            
            generalNameId = 4;
            throw new ParseException(202, 
                generalName + " not supported.");
        } else if(generalName.startsWith("othername")) {
            throw new ParseException(202, 
                generalName + " not supported.");
        } else {
            throw new ParseException(202, 
                generalName + " not supported.");
        }

        // Context-specific tag of the chosen name type
        name.setTag(0x80 | generalNameId);        
        enc.writeRaw(name.encode());
    }

    /**
     * Signs specified request.
     * @param enc The encoder used to request encoding.
     * @param tbsRequest Binary representation of the 'TBS' (To Be Send) request. 
     * @param cert The certificates which has private key used for signing.
     */
    private static void writeRequestorSignature(DerOutput enc,
            byte[] tbsRequest, Certificate2 cert) {
		try {
		    // The OID is fixed to SHA-1 to match the "SHA1" passed to sign below; the two must be
		    // changed together.
		    AlgorithmIdentifier algId = new AlgorithmIdentifier();
		    algId.algorithm.oid = 
		        "1.3.14.3.2.26";

	        byte[] signature = SignatureUtil.sign(
	            cert, tbsRequest, "SHA1", false, true, 1);

	        enc.beginSequence();
	        enc.writeRaw(algId.encode());
	        enc.writeTagged(signature, 0x03);
	
	        // The signer's certificate goes into the optional [0] certs sequence so the responder
	        // can check the signature.
	        enc.beginTag(0xA0);
	        enc.beginSequence();
	        
	        enc.writeRaw(cert.getEncoded());
	        
	        enc.endSequence();
	        enc.endSequence();
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(e);
		}
    }

    /**
     * Writes extensions.
     * @param enc The encoder used to store extensions.
     * @param extensions The extensions must be stored.
     */
    private static void writeExtensions(DerOutput enc, 
            Vector<TaggedField> extensions) {
        if (extensions.size() == 0) {
            return;
        }

        // Write the extensions context signature        
        ExtensionList extNode = new ExtensionList();

        for(int i = 0; i < extensions.size(); i++) {
            TaggedField ex = extensions.get(i);
            
            String extnId = ex.oid;

            Extension wpe = new Extension();
            
            // Write extension identifier
            wpe.extnId.oid = extnId;
            
            // Write extension value
            wpe.extnValue.bytes = ex.value;
            
            // Extensions are always written as non-critical.
            wpe.critical.value = false;

            extNode.add(wpe);
        }
        
        enc.writeRaw(extNode.encode());
    }

    /**
     * The issuer name hash is taken over the DER-encoded subject of the issuer. The key hash is
     * taken over the contents of the public key BIT STRING, not the whole SubjectPublicKeyInfo.
     */
    private static CertId createCertId(String hashAlgorithm,
            byte[] issuer, byte[] userCert) {
        CertificateCodec codecIssuer = 
            new CertificateCodec(issuer);
        CertificateCodec codecUserCert = 
            new CertificateCodec(userCert);
            
        TbsCertificate tbsIssuer = 
            codecIssuer.structure.certificate.tbsCertificate; 
        TbsCertificate tbsUserCert = 
            codecUserCert.structure.certificate.tbsCertificate;

        byte[] digestName;
        byte[] digestKey;

        try {
	        digestName = CryptoUtil.digest(
	            hashAlgorithm, tbsIssuer.subject.encoded);
	
	        // getContents drops the BIT STRING tag and length, so only the key bits are hashed.
	        DerOutput keyEnc = new DerOutput(tbsIssuer.subjectPublicKeyInfo.publicKey.encode());
	        digestKey = CryptoUtil.digest(
	            hashAlgorithm, keyEnc.getContents());
        } catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(e);
		}
        
        CertId ci = new CertId();
        
        ci.hashAlgorithm.algorithm = 
        	HashAlgorithmMap.toAlgorithm(hashAlgorithm);
        ci.issuerKeyHash = digestKey;
        ci.issuerNameHash = digestName;
        // Only the serial number comes from the checked certificate; every other field comes from
        // the issuer.
        ci.serialNumber = tbsUserCert.serialNumber.bytes;
        
        return ci;
    }
    
    // Response

    /**
     * Results (along with signature) of request.
     */
    private Vector<CertStatusEntry> singleResponses = new Vector<>();
    /**
     * Extensions related to response.
     */
    private Vector<TaggedField> responseExtensions = new Vector<>();

    /**
     * If non-null this string contains the name of the responder.
     */
    private String responderName = "";

    /**
     * Timestamp when response was produced.
     */
    private String producedAt = "";

    /**
     * Certificate used to sign the request, if any.
     */
    private Certificate2 signerCert = null;

    /**
     * Clears the results of an earlier parse, so a failed parse does not leave stale data behind.
     * signerCert and the request fields are kept.
     */
    private void reset() {
        responderName = "";
        producedAt = "";

        singleResponses = new Vector<>();
        responseExtensions = new Vector<>();
    }

    /**
     * This method parses and verifies the response to the current request.
     */
    public void parseResponse(byte[] trpBuf) {
        reset();

        OcspResponseMessage trp = new OcspResponseMessage();
        trp.decode(new DerReader(trpBuf));
        // Any non-zero status, such as tryLater or unauthorized, is rejected before responseBytes
        // is examined.
        if (trp.status != 0) {
            throw new ParseException(280, 
                trp.getStatusText());
        }

        if (trp.responseBytes == null) {
            throw new ParseException(280, 
                "ResponseTypes field is missed");
        }
        
        // Only the basic OCSP response type is accepted.
        if (!trp.responseBytes.responseType.equals("1.3.6.1.5.5.7.48.1.1")) {
            throw new ParseException(280, 
                "Unknown ResponseType: " + trp.responseBytes.responseType);
        }

        // processResponse checks the nonce and the signature first. After that, the count and
        // order must match the request exactly: entry i has to match certificate i.
        processResponse(trp.responseBytes.basicResponse);
        
        // Verify that everything is fine
        if (singleResponses.size() != requestCertificates.size()) {
            throw new ParseException(280, 
                "Invalid response");
        }
        
        for(int i = 0; i < singleResponses.size(); i++) {
            CertStatusEntry entry = singleResponses.get(i);
            
            // The CertId is rebuilt with the hash algorithm the responder used, so a responder
            // that answers with a different hash still matches.
            CertId ci = createCertId(HashAlgorithmMap.toName(entry.certId.hashAlgorithm.algorithm),
                    signingCertificate, (byte[])requestCertificates.get(i));
            if (!certIdsMatch(entry.certId, ci)) {
                throw new ParseException(280, 
                "Invalid response");
            }
        }
    }

    private void processResponse(ParsedRecord rtd) {
    	if (rtd.responseData.responderName != null) {
	        responderName = rtd.responseData.responderName.toString();
    	} else {
    		// When no responder name is given, the key hash is shown in hex. With SHA-1 that is 40
    		// characters, and the certificate search below relies on this length.
    		responderName = StringUtil.toHex(rtd.responseData.responderKeyHash);
    	}

        producedAt = rtd.responseData.producedAt;
        singleResponses = rtd.responseData.responses;
        responseExtensions = rtd.responseData.extensions;
        
        // Verify nonce
        TaggedField nonce = findExtension(requestExtensions, 
            "1.3.6.1.5.5.7.48.1.2");
        if (nonce != null) {
            TaggedField nonce2 = findExtension(responseExtensions, 
                "1.3.6.1.5.5.7.48.1.2");
            if (nonce2 == null || !StringUtil.bytesEqual(nonce.value, 
                        nonce2.value)) {
                throw new ParseException(280, 
                    "Invalid response Nonce");
            }
        }

        byte[] signingCert = null;

        // Check certificate related to signature
        for (int i = 0; rtd.certificates != null && i < rtd.certificates.size(); i++) {
            try {
		        WritableBlock block = rtd.certificates.get(i);
		        // A 40-character name is treated as a hex SHA-1 key hash. A real name that happens
		        // to be exactly 40 characters long would be handled the same way.
		        if (responderName.length() == 40) {
		            // This is by KeyHash
		            String keyHash = StringUtil.toHex(
		                CryptoUtil.digest("SHA1", block.tbsCertificate.subjectPublicKeyInfo.publicKey));
		
		            if (!keyHash.equals(responderName)) {
		                continue;
		            }
		        } else {
		            if (!CertUtil.namesEqual(
		                rtd.certificates.get(i).tbsCertificate.subject.toString(), responderName)) {
		                continue;
		            }
		        }
		        
		        DerWriter codec = new DerWriter();
		        block.encode(codec);
		        signingCert = codec.getBytes();
		        break;
            } catch(Exception e) {
            	// ignore here.    
            }
        }
        
        // If no embedded certificate matches, the issuer certificate signs directly. A matching
        // delegated certificate must pass verifySigningCertificate.
        if (signingCert == null) {
            signingCert = signingCertificate;
        } else {
            verifySigningCertificate(signingCert, 
                signingCertificate);
        }
        
        // The check is reached only if signingCertificate itself was never set.
        if (signingCert == null) {
            throw new ParseException(280, 
                "No certificate founded to verify the signature of the response");
        }
        
        Certificate2 responseSigner = new Certificate2(signingCert);

        try {
			if (!CertUtil.verifySignature(
				responseSigner, rtd.signatureAlgorithm, rtd.tbsResponseData, rtd.signature)) {
				throw new ParseException(280, 
					"Invalid signature");
			}
        } catch(ParseException e) {
        	throw e;
        } catch(Exception e) {
        	throw new ParseException(280, 
        		"Invalid signature value");
        }
    }

    /**
     * This method check that certificate is either trusted or the binary data of
     * trusted certificate.
     */
    private static void verifySigningCertificate(byte[] signingCertificate,
            byte[] defaultCertificate) {
        try {
            Certificate2 cert = new Certificate2(
                signingCertificate);
            Certificate2 cert2 = new Certificate2(
                defaultCertificate);
            
            // An exact byte match with the issuer is accepted without further checks. A different
            // certificate needs the OCSPSigning EKU, an issuer name equal to the issuer's subject,
            // and a valid signature by the issuer key.
            if (StringUtil.bytesEqual(signingCertificate, 
                    defaultCertificate)) {
                return;
            }
            
            if (!cert.getExtendedKeyUsage().contains(
                "1.3.6.1.5.5.7.3.9")) {
                throw new ParseException(280, 
                    "Untrusted certificate is used to sign the response");
            }

            if (!CertUtil.namesEqual(
                cert.getIssuer(), 
                    cert2.getSubject())) {
                throw new ParseException(280, 
                    "Untrusted certificate is used to sign the response");
            }

            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate responder = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(signingCertificate));
            X509Certificate issuer = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(defaultCertificate));
            responder.verify(issuer.getPublicKey());
        } catch(Exception e) {
            throw new ParseException(280, 
                "Failed to verify the signing certificate");
        }        
    }

    /**
     * Returns the first extension with the given OID, or null when none is found.
     */
    private TaggedField findExtension(Vector<TaggedField> extensions, String oid) {
        for (int i = 0; i < extensions.size(); i++) {
            if (extensions.get(i).oid.equals(oid)) {
                return extensions.get(i);
            }
        }
        return null;
    }

    private static boolean certIdsMatch(CertId ci1, CertId ci2) {
        return ci1.hashAlgorithm.algorithm.equals(ci2.hashAlgorithm.algorithm) && 
            StringUtil.bytesEqual(ci1.issuerNameHash, ci2.issuerNameHash) &&
            StringUtil.bytesEqual(ci1.issuerKeyHash, ci2.issuerKeyHash) && 
            StringUtil.bytesEqual(ci1.serialNumber, ci2.serialNumber);
    }
    
    /**
	 * This method returns the single responses of the last processed response.
	 */
	public Vector<CertStatusEntry> getSingleResponses() {
		// The live internal vector is returned, not a copy, and it is replaced on each parse.
		return singleResponses;
	}

}
