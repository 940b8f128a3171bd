package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class PlatformSslValidator implements RowWriter
{
	/**
	 * Values naming a key-exchange group rather than an authentication type are mapped to
	 * "UNKNOWN".
	 */
	private static final String[] NAMED_GROUPS =
	{ 
		"ecdhe_secp256r1", 
		"ecdhe_secp384r1", 
		"ecdhe_secp521r1", 
		"ecdhe_x25519",
		"ecdhe_x448",
		"ffdhe_2048",
		"ffdhe_3072",
		"ffdhe_4096",
		"ffdhe_6144",
		"ffdhe_8192"
	};

	private X509TrustManager trustManager;
	private CertCheckMode validatorMode;

	/**
	 * Constructor
	 */
	public PlatformSslValidator( KeyStore jrcKeystore, CertCheckMode validatorMode ) throws KeyStoreException
	{
		this.validatorMode = validatorMode;

		try
		{
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( "X.509" );
			// A null key store makes the factory use the JDK's default trust store.
			trustManagerFactory.init( jrcKeystore );

			// The first X509TrustManager found is kept. With none, or with
			// NoSuchAlgorithmException, trustManager stays null.
			for( TrustManager trustManager : trustManagerFactory.getTrustManagers() )
			{
				if( trustManager instanceof X509TrustManager )
				{
					this.trustManager = (X509TrustManager) trustManager;
					break;
				}
			}
		}
		catch( NoSuchAlgorithmException e )
		{
		}
	}

	@Override
	public void validate( Logger4 logger, byte[] certBytes, Object socketOrSession, boolean[] allow )
	{
		// Without a trust manager, allow is left as the caller set it and nothing is logged.
		if( trustManager == null )
			return;

		String sslCipherSuite = SslValidatorSupport.getTrustedAuthType( socketOrSession );
		Exception exception = null;
		X509Certificate[] x509Certificates = null;
		SSLSocket socket = null;
		String authType = null;
		boolean setEndpointIdentification = false;

		try
		{
			InputStream inputStream = new ByteArrayInputStream( certBytes );
			Collection c = CertificateFactory.getInstance("X.509").generateCertificates( inputStream );
			x509Certificates = ( X509Certificate[] )c.toArray( new X509Certificate[ 0 ] );
			socket = getSslSocket( socketOrSession );
			authType = mapCipherSuite( sslCipherSuite );

			// The hostname is checked only when a socket is available and the mode is
			// ChainAndHostname or None. Otherwise only the chain is checked.
			if( socket != null && ( validatorMode == CertCheckMode.ChainAndHostname || validatorMode == CertCheckMode.None ) )
			{
				if( trustManager instanceof X509ExtendedTrustManager )
				{
					// HTTPS identification is set only when the socket has none, and the finally
					// block clears it again after the check.
					setEndpointIdentification = StringUtils.isNullOrEmpty(socket.getSSLParameters().getEndpointIdentificationAlgorithm());

					if( setEndpointIdentification )
					{
						SSLParameters sslParameters = new SSLParameters();
						sslParameters.setEndpointIdentificationAlgorithm( "HTTPS" );
						socket.setSSLParameters( sslParameters );
					}

					X509ExtendedTrustManager trustManagerEx = (X509ExtendedTrustManager) trustManager;
					trustManagerEx.checkServerTrusted( x509Certificates, authType, socket );
				}
				else
				{
					trustManager.checkServerTrusted( x509Certificates, authType );
				}
			}
			else
			{
				trustManager.checkServerTrusted( x509Certificates, authType );
			}

			allow[0] = true;
		}
		catch( CertificateException e )
		{
			exception = e;
			// Mode None accepts a failed chain, but the failure is still logged.
			allow[0] = ( validatorMode == CertCheckMode.None );
		}
		finally
		{
			if( setEndpointIdentification )
			{
				SSLParameters sslParameters = new SSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm( "" );
				socket.setSSLParameters( sslParameters );
			}
		}

		logValidation( logger, exception, allow[0], x509Certificates, certBytes );

		// A rejected chain surfaces as an unchecked exception. Exceptions other than
		// CertificateException propagate directly.
		if( !allow[0] && exception != null )
			throw new RuntimeException( exception );
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	/** The trust the chain is checked against: the trust store's, or the JDK's default without one. */
	X509TrustManager getTrustManager()
	{
		return trustManager;
	}

	private static SSLSocket getSslSocket( Object obj )
	{
		if( obj instanceof SecureSession )
			return ( ( SecureSession )obj ).getSocket();

		if( obj instanceof SocketHolder )
			return ( ( SocketHolder )obj ).getSslSocket();

		return null;
	}

	private String mapCipherSuite( String sslCipherSuite )
	{
		if( StringUtils.isNullOrEmpty( sslCipherSuite ) )
			return sslCipherSuite;

		if( StringUtils.contains( NAMED_GROUPS, sslCipherSuite ) )
			return "UNKNOWN";

		if( sslCipherSuite.equals( "ECDH Ephemeral ECDSA" ) )
			return "ECDHE_ECDSA";
		if( sslCipherSuite.equals( "ECDH Ephemeral RSA" ) )
			return "ECDHE_RSA";
		if( sslCipherSuite.equals( "ECDH Anonymous" ) )
			return "ECDH_anon";

		if( sslCipherSuite.equals( "DH" ) )
			return "DH_RSA";
		if( sslCipherSuite.equals( "DH Ephemeral" ) )
			return "DHE_RSA";
		if( sslCipherSuite.equals( "ECDH" ) )
			return "ECDH_ECDSA";
		if( sslCipherSuite.equals( "DH Anonymous" ) )
			return "DH_anon";
		
		return sslCipherSuite;
	}

	private void logValidation( Logger4 logger, Exception exception, boolean allow, X509Certificate[] x509Certificates, byte[] certBytes )
	{
		if( logger == null )
			return;

		// Logging goes ahead when a failure meets level 2, or for any result at level 4.
		if( !( ( exception != null && logger.isEnabled( 2, LogCategory.SSL ) ) ||
			logger.isEnabled( 4, LogCategory.SSL ) ) )
		{
			return;
		}

		logger.logFormat( 2, LogCategory.SSL, "Platform SSL validation mode is {0}.", validatorMode );

		if( exception != null )
		{
			logger.logFormat( 2, LogCategory.SSL, "Platform SSL validation complete. Accepted: {0}", allow );
			logger.logException( 2, LogCategory.SSL, exception );

			if( x509Certificates != null )
			{
				for( X509Certificate x509Certificate : x509Certificates )
					logger.logFormat( 2, LogCategory.SSL, "Server certificate: [{0}]", ScriptFunctionBase.describeCertificate(x509Certificate) );
			}

			if( allow )
				logger.log( 2, LogCategory.SSL, "Validation failure ignored by SSLServerCert=* or PlatformSSLValidatorMode=None." );
		}
		else
		{
			logger.logFormat( 4, LogCategory.SSL, "Platform SSL validation complete. Accepted: {0}", allow );
		}

		// A failure to encode the chain only skips this log line.
		try
		{
			String certBase64;
			certBase64 = StringUtils.toBase64( certBytes );
			logger.logFormat( 4, LogCategory.SSL, "Certificate chain: [{0}]", certBase64 );
		}
		catch( Exception e )
		{
		}
	}
}
