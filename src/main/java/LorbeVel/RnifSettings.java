package LorbeVel;

import java.util.Vector;

/**
 * Settings for RNIF messages, holding the header builder, signer, encryptor, certificate store,
 * decryptor and compressor components.
 */
public class RnifSettings
extends MimeBase
{
	private PayloadEncryptor encryptor = null;
	private DunsDeliveryHeader signer = null;
	private ServiceHeader headerBuilder = null;
	private CertificateSettings certStore = null;

	private BatchRequestBuilder decryptor = null;
	private MessageCompressor  compressor = null;
	private MessageCompressor decompressor =  null;
	private byte[] digest = EMPTY_BYTES;
	private int encryptionType = 2;
	private String	senderId = "";
	private String outputDirectory = "";
	private String	contactName = "";
	private boolean compressed = false;
	private boolean prependCrlf = false;
	private int rnifVersion = 1;
	private byte[] defaultPayload = EMPTY_BYTES;
	private boolean verifyEnabled = true;
	private boolean logging = false;
	private boolean tracing = false;
	private String lastError = "";

	/**
	 * All components must exist before reset runs, because reset calls into each one.
	 */
	public RnifSettings( Object extra )
	{
		super( extra );

		headerBuilder = new ServiceHeader( extra );
		signer = new DunsDeliveryHeader( extra );
		encryptor = new PayloadEncryptor( extra );
		certStore = new CertificateSettings( null, extra );
		certStore.setEnabled( true );
		certStore.setHashAlgorithm( "sha-256" ); // Default to SHA-256
		decryptor = new BatchRequestBuilder( null, extra );
		decryptor.setEnabled( true );
		compressor = new MessageCompressor( extra );
		compressor.setEnabled( true );
		// Any exception from the initial reset is discarded, so construction always completes.
		try 
		{
			reset();
		}
		catch( Exception e ) 
		{
		}
	}

	public Vector getHeaders() 
	{
		return headerBuilder.getAttachments();
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public void setCompressed( boolean bCompressed )
	{
		compressed = bCompressed;
	}

	public boolean isEncrypting( )
	{
		return encryptor.isEnabled();
	}

	/**
	 * One flag drives encryption, validate-only header mode and the signer together.
	 */
	public void setSecurityEnabled( boolean secure )
	{
		encryptor.setEnabled( secure );
		headerBuilder.setValidateOnly( secure );
		signer.setEnabled( secure );
	}

	/**
	 * Throws unless the RNIF version is 0 or 1.
	 */
	private int validatedRnifVersion( ) throws SshException {
		validateRnifVersion();
		return rnifVersion;
	}

	public boolean isLogging()
	{
		return logging;
	}

	public void setLogging(boolean enableLogging)
	{
		logging = enableLogging;
	}

	public boolean isTracing() { return tracing; }

	public void setTracing( boolean enableTracing ) { tracing = enableTracing; }

	public String getCertAlias()
	{
		return certStore.getCertAlias();
	}

	public boolean isCertificateValid()
	{
		return certStore.isCertificateValid();
	}

	public void setCertValidation(boolean validate)
	{
		certStore.setCertValidation(validate);
	}

	public byte[] getDigest()
	{
		// Never returns null; a null digest is reported as an empty array.
		return digest != null ? digest : EMPTY_BYTES;
	}

	/**
	 * Getters read header fields whose names differ from the getter names; each pairs with the
	 * setter writing the same header field.
	 */
	public String getSenderName()
	{
		return headerBuilder.getToPartnerClassCode();
	}

	public String getReceiverName()
	{
		return headerBuilder.getTransactionCode();  
	}

	public String getMessageId()
	{
		return headerBuilder.getTransactionInstanceId();
	}

	public String getTimestamp()
	{
		return headerBuilder.getTrackingId();
	}

	public String  getCharset()
	{
		return headerBuilder.getReferenceId();
	}

	public String getVersion()
	{
		return headerBuilder.getLocationIdentifier();
	}

	public String  getContentType()
	{
		return headerBuilder.getFromPartnerClassCode();
	}

	public String getFileName()
	{
		return headerBuilder.getProcessCode(); 
	}


	public void setSenderId( String str ) throws SshException {
		senderId = str;
	}

	/**
	 * Only 0, 1 and 2 are accepted; other values throw code 3004.
	 */
	public void setEncryptionType( int type ) throws SshException
	{
		if(type < 0 || type >= 3)
		{
			throw new SshException( 3004, "Invalid encryption type value." );
		}
		encryptionType = type;
	}

	public void setCertPassword( String str) throws SshException
	{
		certStore.setCertPassword(str);
	}

	/**
	 * Any earlier signing certificates are dropped first; null leaves the list empty.
	 */
	public void setSigningCertificate( Certificate2 cert ) throws SshException
	{
		certStore.getCertificates().clear();
		if( cert != null )
		{
			certStore.getCertificates().addElement( cert );
		}
	}

	public void setPrivateKeyCertificate( Certificate2 con ) throws SshException
	{
		// Null is allowed and clears the certificate; a non-null one must carry a private key.
		if(con != null && con.hasPrivateKey() == false)
		{
			throw new SshException( 10223, "Certificate must have a private key.");
		}
		certStore.setPrivateKeyCertificate( con );
	}

	public void setEncryptionCertificate( Certificate2 cert ) throws SshException
	{
		certStore.setEncryptionCertificate( cert );
	}

	public void setHashAlgorithm(String hashAlgorithm ) 
	{
		certStore.setHashAlgorithm( hashAlgorithm );
	}

	/**
	 * Empty or null paths are ignored rather than loaded.
	 */
	public void setSignatureFile( String str ) throws SshException 
	{
		if(!StringUtil.isEmpty(str))
		{
			encryptor.load( str, true );
		}
	}

	public void setKeyAlias(String alias) throws SshException
	{
		encryptor.setKeyAlias(alias);
	}

	public void setKeyPassword(String password) throws SshException
	{
		encryptor.setKeyPassword(password);
	}

	public void setDecryptKeyFile( String str ) throws SshException
	{
		if(!StringUtil.isEmpty(str))
		{
			signer.load( str, true );
		}
	}

	public byte[] getPayload() throws SshException
	{
		// Version 0 returns the default payload; version 1 asks the decryptor.
		return ( validatedRnifVersion() == 0 ? defaultPayload : decryptor.getPayload() );
	}

	/**
	 * Only version 1 has payload text; version 0 gives an empty string.
	 */
	public String getPayloadText()
	{
		return ( validatedRnifVersion() == 1 ? decryptor.getPayloadText() :"" );
	}

	/**
	 * The sender credentials go to both the signer and the encryptor.
	 */
	public void setSenderCredentials( String str ) throws SshException
	{
		signer.setSenderCredentials( str );
		encryptor.setSenderCredentials( str );
	}

	/**
	 * Credentials go to the signer and are also written as the receiving partner id.
	 */
	public void setReceiverCredentials( String str ) throws SshException
	{
		signer.setReceiverCredentials( str );
		headerBuilder.setToPartnerId( str );
	}

	public void setReceiverQualifier( String str ) throws SshException
	{
		headerBuilder.setToPartnerClassCode( str);
	}

	public void setReceiverIdQualifier( String str ) throws SshException
	{
		headerBuilder.setTransactionCode( str );
	}

	public void setMessageTypeCode( String str ) throws SshException
	{
		headerBuilder.setTransactionInstanceId( str );
	}

	public void setDecryptKeyPassword( String str ) throws SshException
	{
		signer.setDecryptKeyPassword( str );
	}

	public void setSenderTypeCode( String str ) throws SshException
	{
		signer.setSenderTypeCode( str );
		headerBuilder.setFromPartnerId( str );
	}

	public void setContactInfo( String str ) throws SshException
	{
		headerBuilder.setFromPartnerClassCode( str );
	}

	public void setDecryptCertFile( String str ) throws SshException 
	{
		signer.setDecryptCertFile( str );
	}

	public void setMessageSubject( String str ) throws SshException
	{
		signer.setMessageSubject( str );
		headerBuilder.setActionInstanceId( str );
	}

	public void setSigningEnabled( boolean secure ) throws SshException 
	{
		signer.setSigningEnabled( secure );
	}

	public void setSigningKeyFile( String str ) throws SshException 
	{
		if(!StringUtil.isEmpty(str))
		{
			headerBuilder.setAndParse( str, true );
		}
	}

	public void setEncryptionRequired( boolean secure ) throws SshException
	{
		headerBuilder.setActionMode( secure );
	}

	public void setEncryptionAlgorithm( String str ) throws SshException
	{
		headerBuilder.setActionCode( str );
	}

	public void setDocumentId( String String ) throws SshException
	{
		headerBuilder.setActionFreeFormText( String );
	}

	public void setPurpose( String String ) throws SshException
	{
		headerBuilder.setActionVersion( String );
	}

	public void setCompanyName( String String ) throws SshException
	{
		headerBuilder.setActivityIdentifier( String );
	}

	public void setVerifyRequired( boolean secure ) throws SshException
	{
		headerBuilder.setSignalMode( secure );
	}

	public void setFileEncoding( String str ) throws SshException
	{
		headerBuilder.setSignalCode( str );
	}

	public void setPayloadFormat( String str ) throws SshException
	{
		headerBuilder.setSignalVersion( str );
	}

	public void setPayloadVersion( String str ) throws SshException
	{
		headerBuilder.setFromRoleCode( str );
	}

	public void setPayloadName( String str ) throws SshException
	{
		headerBuilder.setFromServiceCode( str );
	}

	public void setStrictValidation( boolean secure ) throws SshException
	{
		headerBuilder.setInResponseTo( secure );
	}

	public void setPreamble( String str ) throws SshException
	{
		headerBuilder.setResponseActionCode( str );
	}

	public void setTrailer( String String ) throws SshException
	{
		headerBuilder.setResponseFreeFormText( String );
	}

	public void setHeaderFormat( String str ) throws SshException
	{
		headerBuilder.setResponseVersion( str );
	}

	public void setFooterFormat( String str ) throws SshException
	{
		headerBuilder.setResponseInstanceId( str );
	}

	public void setNamespace( String String ) throws SshException
	{
		headerBuilder.setToRoleCode( String );
	}

	public void setSchemaLocation( String String ) throws SshException
	{
		headerBuilder.setToServiceCode( String );
	}

	/**
	 * One value sets both the header usage and the encryptor level.
	 */
	public void setCompressionLevel( int value ) throws SshException
	{
		headerBuilder.setUsage( value );
		encryptor.setLevel( value );
	}

	public void setSchemaVersion( String String ) throws SshException
	{
		headerBuilder.setPayloadBindingId( String );
	}

	public void setTargetNamespace( String String ) throws SshException
	{
		headerBuilder.setPipCode( String );
	}

	public void setRootElement( String String ) throws SshException
	{
		headerBuilder.setPipInstanceId( String );
	}

	public void setDefaultPrefix( String str ) throws SshException
	{
		headerBuilder.setPipVersion( str );
	}

	public void setXmlEncoding( String str ) throws SshException
	{
		headerBuilder.setProcessCode( str );
	}

	public void  setStandalone( boolean secure ) throws SshException
	{
		headerBuilder.setKnownInitiatingPartner( secure );
	}

	public void setDoctype( String str ) throws SshException
	{
		headerBuilder.setInitiatingPartnerId( str );
	}

	public void setRootPrefix( String String ) throws SshException
	{
		headerBuilder.setLocationValue( String );
	}

	public void setElementPrefix( String String ) throws SshException
	{
		headerBuilder.setUnknownPartnerUrl( String );
	}

	public void setDateFormat( String String ) throws SshException
	{
		headerBuilder.setTrackingId( String );
	}

	public void setTimeZone( String String ) throws SshException
	{
		headerBuilder.setReferenceId( String );
	}

	public void setLocale( String str ) throws SshException
	{
		headerBuilder.setLocationIdentifier( str );
	}

	public String getRawMessage()
	{
		return headerBuilder.getCorrelationId();
	}

	/**
	 * The signer and header builder get the same correlation id so they stay consistent.
	 */
	public void setCorrelationIdentifier(String avctx)
	{
		signer.setCorrelationId(avctx);
		headerBuilder.setCorrelationId(avctx);
	}

	public boolean isValidating( )
	{
		return verifyEnabled;
	}

	/**
	 * This flag is what isValidating returns.
	 */
	public void setDetailedErrors( boolean detail )
	{
		verifyEnabled = detail;
	}

	public String getErrorMessage()
	{
		return lastError;
	}

	private void validateRnifVersion( ) throws SshException
	{
		if( rnifVersion < 0 || rnifVersion >= 2)
		{
			throw new SshException( 3004, "Invalid RNIF version value." );
		}
	}

	/**
	 * Handles PrependMessageWithCRLF locally; a token without a value reads the current setting,
	 * and one with a value sets it.
	 */
	@Override
	protected String handleParameter(ParameterToken token)
	{
		// Process local parameters
		if(token.nameEquals("PrependMessageWithCRLF"))
		{
			if( token.isValueless() )
			{
				return(""+prependCrlf);
			}
			else
			{
				prependCrlf = token.asBoolean();
				return("");
			}
		}
		else
		{
			// All other parameters go to the base class.
			return( super.handleParameter( token ) );
		}
	}

	public void setOutputDirectory(String dir) 
	{
		// A trailing backslash is appended unless the path already ends in a slash or backslash;
		// null is stored as is.
		if (dir != null && !dir.endsWith("/") && !dir.endsWith("\\"))
			outputDirectory = dir + "\\";
		else
			outputDirectory = dir;
	}

	public String getOutputDirectoryPath() 
	{
		return this.outputDirectory;
	}

	/**
	 * Restores defaults: encryption type 0, all components reset, certificates cleared,
	 * attachments emptied and the last error cleared.
	 */
	public void reset() throws SshException
	{
		setEncryptionType( 0 );
		decryptor.reset();
		compressor.reset();
		certStore.reset();
		setPrivateKeyCertificate( (Certificate2)null );
		setEncryptionCertificate( (Certificate2)null );
		setSigningCertificate( (Certificate2)null );
		encryptor.reset();
		signer.reset();
		headerBuilder.checkVersion();
		headerBuilder.getAttachments().clear();
		lastError = "";
	}
}
