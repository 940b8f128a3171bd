package LorbeVel;

import java.util.Vector;

/**
 * Keyring and key-generation settings, read and written by name through processSetting, that also
 * routes keyring and key events to an optional listener.
 */
public class KeyringSettings
    extends AbstractEventSink
{
    private TextBuffer3             primaryKeyText;
    private PgpKeyring              keyring;
    private PgpKeyHolder            currentKey;
    private boolean                 keySignatureNotationsStale;
    private Vector                  keySignatureNotations;
    private TextBuffer3             userIds;
    private TextBuffer3             signingKeyIds;
    private int                     publicKeyLength;
    private int                     dsaPublicSubKeyLength;
    private int                     keyUsage;
    private int                     subkeyUsage;
    private TextBuffer3             publicKeySignatureHashAlgorithm;
    private TextBuffer3             keyEncryptionAlgorithm;
    private TextBuffer3             publicKeyAlgorithm;
    private TextBuffer3             subKeyAlgorithm;
    private TextBuffer3             curve;
    private TextBuffer3             subkeyCurve;
    private TextBuffer3             revocationReason;
    private int                     keyValidityTime;
    private int                     logLevel;
    private boolean                 importAllKeys;
    private TextBuffer3             publicKeyringFile;
    private TextBuffer3             secretKeyringFile;
    private boolean                 autoSelectDsaSignatureHashAlgorithm;
    private boolean                 createRsaSubkeyForEncrypt;
    private boolean                 allowEmptyPassword;
    private boolean                 changeSubkeyPassphrase;
    private boolean                 useArgon2;
    private Argon2Params argon2Params;
    private int                     revocationCode;
    private int                     keySelectionMethod;
    private int keyringFormat;
    private int keyBoxProtectionMode;
    private int keyVersion;
    private Vector signatureNotations;
    private ReportListener2         listener;

    public KeyringSettings( Object listener,
                            Object caller )
    {
        super( caller );
        this.primaryKeyText = new TextBuffer3();
        this.keyring = new PgpKeyring();
        this.userIds = new TextBuffer3();
        this.signingKeyIds = new TextBuffer3();
        this.publicKeySignatureHashAlgorithm = new TextBuffer3();
        this.keyEncryptionAlgorithm = new TextBuffer3();
        this.publicKeyAlgorithm = new TextBuffer3();
        this.subKeyAlgorithm = new TextBuffer3();
        this.curve = new TextBuffer3();
        this.subkeyCurve = new TextBuffer3();
        this.keySignatureNotations = new Vector();
        this.publicKeyringFile = new TextBuffer3();
        this.secretKeyringFile = new TextBuffer3();
        this.argon2Params = new Argon2Params();
        this.revocationReason = new TextBuffer3();
        this.signatureNotations = new Vector();
        this.listener = null;
        if ( listener instanceof ReportListener2 )
        {
            this.listener = (ReportListener2)listener;
        }

        // Defaults are applied before the keyring and key get their callbacks, so callbacks never
        // see an unset configuration.
        this.initDefaults();
        this.keyring.setCallback( this );
        // A fresh empty key holder is used so currentKey is never null after construction.
        this.currentKey = new PgpKeyHolder();
        this.currentKey.setCallback( this );
        this.currentKey.setSigner( this );
        this.keySelectionMethod = 2;
        this.keyringFormat = 1;
        this.keyBoxProtectionMode = 0;
    }

    public PgpKeyHolder getCurrentKey()
    {
        return this.currentKey;
    }

    /**
     * A null key is replaced by an empty holder, so getCurrentKey never returns null; the cached
     * key notations are marked stale so the next read reloads them from the new key.
     */
    public void setCurrentKey( PgpKeyHolder selectedKey )
    {
        this.currentKey = selectedKey;
        if ( null == this.currentKey )
        {
            this.currentKey = new PgpKeyHolder();
        }

        this.currentKey.setCallback( this );
        this.currentKey.setSigner( this );
        this.keySignatureNotationsStale = true;
    }

    public int getKeySelectionMethod()
    {
        return this.keySelectionMethod;
    }

    public void setKeySelectionMethod( int method )
    {
        this.keySelectionMethod = method;
    }

    /**
     * Reads the usage bits from the current key, not the KeyUsage setting used for new keys.
     */
    public int getPrimaryKeyUsageFlags()
    {
        return this.currentKey.getKeyBits();
    }

    @Override
    protected String processSetting( ParameterToken attribute )
        throws SshException
    {
        if ( attribute.is( "PublicKeyLength" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.publicKeyLength;
            }

            this.publicKeyLength = attribute.getInt();
        }
        else if ( attribute.is( "DSAPublicSubKeyLength" ) || attribute.is( "SubKeyLength" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.dsaPublicSubKeyLength;
            }

            this.dsaPublicSubKeyLength = attribute.getInt();
        }
        else if ( attribute.is( "KeyUsage" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyUsage;
            }

            this.keyUsage = attribute.getInt();
        }
        else if ( attribute.is( "SubkeyUsage" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.subkeyUsage;
            }

            this.subkeyUsage = attribute.getInt();
        }
        else if ( attribute.isGet() && attribute.is( "CurrentKeyPrimaryKeyUsageFlags" ) )
        {
            return "" + this.getPrimaryKeyUsageFlags();
        }
        else if ( attribute.is( "PublicKeySignatureHashAlgorithm" ) )
        {
            if ( attribute.isGet() )
            {
                return this.publicKeySignatureHashAlgorithm.getText();
            }

            this.publicKeySignatureHashAlgorithm.assign( attribute.getString() );
        }
        else if ( attribute.is( "KeyEncryptionAlgorithm" ) )
        {
            if ( attribute.isGet() )
            {
                return this.keyEncryptionAlgorithm.getText();
            }

            this.keyEncryptionAlgorithm.assign( attribute.getString() );
        }
        else if ( attribute.is( "PublicKeyAlgorithm" ) )
        {
            if ( attribute.isGet() )
            {
                return this.publicKeyAlgorithm.getText();
            }

            this.publicKeyAlgorithm.assign( attribute.getString() );
        }
        else if ( attribute.is( "SubKeyAlgorithm" ) )
        {
            if ( attribute.isGet() )
            {
                return this.subKeyAlgorithm.getText();
            }

            this.subKeyAlgorithm.assign( attribute.getString() );
        }
        else if ( attribute.is( "Curve" ) )
        {
            if ( attribute.isGet() )
            {
                return this.curve.getText();
            }

            this.curve.assign( attribute.getString() );
        }
        else if ( attribute.is( "SubkeyCurve" ) )
        {
            if ( attribute.isGet() )
            {
                return this.subkeyCurve.getText();
            }

            this.subkeyCurve.assign( attribute.getString() );
        }
        else if ( attribute.is( "KeyValidityTime" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyValidityTime;
            }

            this.keyValidityTime = attribute.getInt();
        }
        else if ( attribute.is( "RawKeyData" ) && attribute.isGet() )
        {
            TextBuffer3 buffer = new TextBuffer3();
            this.appendDump( buffer );
            return buffer.getText();
        }
        else if ( attribute.is( "ImportAllKeys" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.importAllKeys;
            }

            this.importAllKeys = attribute.getBoolean();
        }
        else if ( attribute.is( "PublicKeyringFile" ) )
        {
            if ( attribute.isGet() )
            {
                return this.getPublicKeyringFile();
            }

            this.setPublicKeyringFile( attribute.getString() );
        }
        else if ( attribute.is( "SecretKeyringFile" ) )
        {
            if ( attribute.isGet() )
            {
                return this.getSecretKeyringFile();
            }

            this.setSecretKeyringFile( attribute.getString() );
        }
        else if ( attribute.is( "VersionHeader" ) )
        {
            if ( attribute.isGet() )
            {
                return PgpGlobals.getVersionHeader();
            }

            PgpGlobals.setVersionHeader( attribute.getString() );
        }
        else if ( attribute.is( "KeyIdLength" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + PgpGlobals.keyIdLength;
            }

            // anything other than 4 falls back to 8
            PgpGlobals.keyIdLength = attribute.getInt() == 4 ? 4 : 8;
        }
        else if ( attribute.is( "KeyPreferredSymmetricAlgorithms" ) && attribute.isGet() )
        {
            TextBuffer3 buffer = new TextBuffer3();
            this.getCurrentKey().getPreferredSymmetricAlgorithms( buffer );
            return PgpGlobals.describeAlgorithms( 11, buffer.getContent() );
        }
        else if ( attribute.is( "KeyPreferredAEADAlgorithms" ) && attribute.isGet() )
        {
            TextBuffer3 buffer = new TextBuffer3();
            this.getCurrentKey().getPreferredAeadAlgorithms( buffer );
            return PgpGlobals.describeAlgorithms( 39, buffer.getContent() );
        }
        else if ( attribute.is( "KeyPreferredHashAlgorithms" ) && attribute.isGet() )
        {
            TextBuffer3 buffer = new TextBuffer3();
            this.getCurrentKey().getPreferredHashAlgorithms( buffer );
            return PgpGlobals.describeAlgorithms( 21, buffer.getContent() );
        }
        else if ( attribute.is( "KeyPreferredCompressionAlgorithms" ) && attribute.isGet() )
        {
            TextBuffer3 buffer = new TextBuffer3();
            this.getCurrentKey().getPreferredCompressionAlgorithms( buffer );
            return PgpGlobals.describeAlgorithms( 22, buffer.getContent() );
        }
        else if ( attribute.is( "LogLevel" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.logLevel;
            }

            this.logLevel = attribute.getInt();
        }
        else if ( attribute.is( "PreferredSymmetricAlgorithms" ) )
        {
            if ( attribute.isGet() )
            {
                return ByteUtils.toText( ByteUtils.pack( 8, PgpGlobals.getPreferredSymmetricAlgorithms() ) );
            }

            // The text is converted to bytes and then unpacked at 8 bits per entry; the get
            // reverses this with pack.
            byte[] algorithms = ByteUtils.unpack( 8, ByteUtils.fromText( attribute.getString() ) );
            PgpGlobals.setPreferredSymmetricAlgorithms( algorithms, algorithms.length );
        }
        else if ( attribute.is( "PreferredAEADAlgorithms" ) )
        {
            if ( attribute.isGet() )
            {
                return ByteUtils.toText( ByteUtils.pack( 8, PgpGlobals.getPreferredAeadAlgorithms() ) );
            }

            byte[] algorithms = ByteUtils.unpack( 8, ByteUtils.fromText( attribute.getString() ) );
            // An odd count is refused, so the stored list always has an even number of bytes.
            if ( algorithms.length % 2 != 0 )
            {
                throw new SshException( 125, "Invalid preferred AEAD algorithms." );
            }

            PgpGlobals.setPreferredAeadAlgorithms( algorithms, algorithms.length );
        }
        else if ( attribute.is( "PreferredHashAlgorithms" ) )
        {
            if ( attribute.isGet() )
            {
                return ByteUtils.toText( ByteUtils.pack( 8, PgpGlobals.getPreferredHashAlgorithms() ) );
            }

            byte[] algorithms = ByteUtils.unpack( 8, ByteUtils.fromText( attribute.getString() ) );
            PgpGlobals.setPreferredHashAlgorithms( algorithms, algorithms.length );
        }
        else if ( attribute.is( "PreferredCompressionAlgorithms" ) )
        {
            if ( attribute.isGet() )
            {
                return ByteUtils.toText( ByteUtils.pack( 8, PgpGlobals.getPreferredCompressionAlgorithms() ) );
            }

            byte[] algorithms = ByteUtils.unpack( 8, ByteUtils.fromText( attribute.getString() ) );
            PgpGlobals.setPreferredCompressionAlgorithms( algorithms, algorithms.length );
        }
        else if ( attribute.is( "AutoSelectDSASignatureHashAlgorithm" ) || attribute.is( "EnsureValidDSASignatureHashAlgorithm" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.autoSelectDsaSignatureHashAlgorithm;
            }

            this.autoSelectDsaSignatureHashAlgorithm = attribute.getBoolean();
        }
        else if ( attribute.is( "CreateRsaSubkeyForEncrypt" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.createRsaSubkeyForEncrypt;
            }

            this.createRsaSubkeyForEncrypt = attribute.getBoolean();
        }
        else if ( attribute.is( "AllowEmptyPassword" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.allowEmptyPassword;
            }

            this.allowEmptyPassword = attribute.getBoolean();
        }
        else if ( attribute.is( "ChangeSubkeyPassphrase" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.changeSubkeyPassphrase;
            }

            this.changeSubkeyPassphrase = attribute.getBoolean();
        }
        else if ( attribute.is( "UseArgon2" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.useArgon2;
            }

            // Enabling is refused in FIPS mode, but disabling is always allowed.
            if ( ConfigurableProcessor.fipsMode && attribute.getBoolean() )
            {
                throw new SshException( 9999, "Argon2 is not supported in FIPS mode." );
            }

            this.useArgon2 = attribute.getBoolean();
        }
        else if ( attribute.is( "Argon2Iterations" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.argon2Params.iterations;
            }

            this.argon2Params.iterations = attribute.getInt();
        }
        else if ( attribute.is( "Argon2Parallelism" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.argon2Params.parallelism;
            }

            this.argon2Params.parallelism = attribute.getInt();
        }
        else if ( attribute.is( "Argon2MemorySizeExp" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.argon2Params.memorySizeExp;
            }

            this.argon2Params.memorySizeExp = attribute.getInt();
        }
        else if ( attribute.is( "Revoker" ) && attribute.isGet() )
        {
            // Read-only; reads the revoker of the current key.
            return this.getCurrentKey().getRevoker();
        }
        else if ( attribute.is( "RevocationCode" ) )
        {
            if ( attribute.isGet() )
            {
                // A get reads the current key's code, while a set only stores the value for later
                // use, so a set is not reflected by the next get.
                return "" + this.getCurrentKey().getRevocationCode();
            }

            this.revocationCode = attribute.getInt();
        }
        else if ( attribute.is( "RevocationReason" ) )
        {
            if ( attribute.isGet() )
            {
                // As with RevocationCode, the get reads the key and the set stores the reason
                // locally.
                return this.getCurrentKey().getRevocationReason();
            }

            this.revocationReason.assign( attribute.getString() );
        }
        else if ( attribute.is( "UseFIPSCompliantAPI" ) )
        {
            if ( attribute.isGet() )
            {
                return super.processSetting( attribute );
            }

            // Only an actual change is passed on; switching FIPS mode on also replaces an
            // "automatic" public key algorithm with ECDSA.
            if ( ConfigurableProcessor.fipsMode != attribute.getBoolean() )
            {
                super.processSetting( attribute );
                if ( ConfigurableProcessor.fipsMode )
                {
                    this.useEcdsaIfAutomatic();
                }
            }
        }
        else if ( attribute.is( "ContinueOnInvalidKey" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyring.isContinueOnInvalidKey();
            }

            this.keyring.setContinueOnInvalidKey( attribute.getBoolean() );
        }
        else if ( attribute.is( "KeySelectionMethod" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.getKeySelectionMethod();
            }

            this.setKeySelectionMethod( attribute.getInt() );
        }
        else if ( attribute.is( "KeyringFormat" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyringFormat;
            }

            this.keyringFormat = attribute.getInt();
        }
        else if ( attribute.is( "KeyBoxProtectionMode" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyBoxProtectionMode;
            }

            this.keyBoxProtectionMode = attribute.getInt();
        }
        else if ( attribute.is( "KeyVersion" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.keyVersion;
            }

            this.keyVersion = attribute.getInt();
        }
        else if ( attribute.is( "SignatureNotationCount" ) )
        {
            if ( attribute.isGet() )
            {
                return "" + this.signatureNotations.size();
            }

            // Resizing keeps existing entries up to the new count; added entries start empty.
            this.setSignatureNotationCount( attribute.getInt() );
        }
        else if ( attribute.is( "SignatureNotationName" ) )
        {
            // The index must be below SignatureNotationCount, otherwise error 202 is thrown.
            int notationIndex = attribute.getIndex();
            if ( attribute.isGet() )
            {
                return this.getSignatureNotation( notationIndex ).getFirst();
            }

            this.getSignatureNotation( notationIndex ).setFirst( attribute.getString() );
        }
        else if ( attribute.is( "SignatureNotationValue" ) )
        {
            int notationIndex = attribute.getIndex();
            if ( attribute.isGet() )
            {
                return this.getSignatureNotation( notationIndex ).getSecond();
            }

            this.getSignatureNotation( notationIndex ).setSecond( attribute.getString() );
        }
        else if ( attribute.is( "KeySignatureNotationCount" ) && attribute.isGet() )
        {
            return "" + this.getKeySignatureNotations().size();
        }
        else if ( attribute.is( "KeySignatureNotationName" ) && attribute.isGet() )
        {
            return this.getKeySignatureNotation( attribute.getIndex() ).getFirst();
        }
        else if ( attribute.is( "KeySignatureNotationValue" ) && attribute.isGet() )
        {
            return this.getKeySignatureNotation( attribute.getIndex() ).getSecond();
        }
        else
        {
            return super.processSetting( attribute );
        }

        return "";
    }

    /**
     * Resets the generation settings only; key selection, keyring format and notations keep their
     * values.
     */
    private void initDefaults()
    {
        this.publicKeySignatureHashAlgorithm.assign( "SHA256" );
        this.keyEncryptionAlgorithm.assign( "AES128" );
        this.publicKeyAlgorithm.assign( "automatic" );
        this.subKeyAlgorithm.clear();
        this.curve.clear();
        this.primaryKeyText.clear();
        this.userIds.clear();
        this.signingKeyIds.clear();
        this.publicKeyringFile.clear();
        this.secretKeyringFile.clear();
        // Produces RSA-style defaults: a 3072-bit key, valid for 365 days, in version 4 format.
        this.publicKeyLength = 3072;
        this.dsaPublicSubKeyLength = 0;
        this.keyUsage = 15;
        this.subkeyUsage = 12;
        this.keyValidityTime = 365;
        this.keyVersion = 4;
        this.logLevel = 1;
        this.importAllKeys = true;
        this.autoSelectDsaSignatureHashAlgorithm = true;
        this.createRsaSubkeyForEncrypt = true;
        this.allowEmptyPassword = false;
        this.changeSubkeyPassphrase = true;
        this.revocationCode = 0;
        this.revocationReason.clear();
        this.useArgon2 = false;
        this.argon2Params.reset();
    }

    /**
     * A negative count throws 202; zero clears the list.
     */
    private void setSignatureNotationCount( int notationCount )
    {
        if ( notationCount < 0 )
        {
            throw new SshException( 202, "Invalid SignatureNotationCount." );
        }

        while ( this.signatureNotations.size() > notationCount )
        {
            this.signatureNotations.removeElementAt( this.signatureNotations.size() - 1 );
        }

        while ( this.signatureNotations.size() < notationCount )
        {
            this.signatureNotations.add( new DualStringHolder() );
        }
    }

    private DualStringHolder getSignatureNotation( int notationIndex )
    {
        if ( ( notationIndex < 0 ) || ( notationIndex >= this.signatureNotations.size() ) )
        {
            throw new SshException( 202, "Invalid SignatureNotation index." );
        }

        return (DualStringHolder)this.signatureNotations.get( notationIndex );
    }

    /**
     * The list is rebuilt only once after a key change; the cleared list is replaced by the key's
     * own list instead of being refilled.
     */
    private Vector getKeySignatureNotations()
    {
        if ( this.keySignatureNotationsStale )
        {
            this.keySignatureNotations.clear();
            if ( null != this.currentKey )
            {
                this.keySignatureNotations = this.currentKey.getKeyList();
            }

            this.keySignatureNotationsStale = false;
        }

        return this.keySignatureNotations;
    }

    private DualStringHolder getKeySignatureNotation( int notationIndex )
    {
        Vector keyNotations = this.getKeySignatureNotations();
        if ( ( notationIndex >= 0 ) && ( notationIndex < keyNotations.size() ) )
        {
            return (DualStringHolder)keyNotations.get( notationIndex );
        }

        throw new SshException( 202, "Invalid KeySignatureNotation index." );
    }

    private void useEcdsaIfAutomatic()
    {
        if ( this.publicKeyAlgorithm.equals( "automatic" ) )
        {
            this.publicKeyAlgorithm.assign( "ECDSA" );
        }
    }

    private void appendDump( TextBuffer3 buffer )
    {
        buffer.append( "=Keyring====================\r\n" );
        buffer.append( this.keyring.toString() );
        if ( null != this.currentKey )
        {
            buffer.append( "=Key====================\r\n" );
            buffer.append( this.currentKey.toString() );
        }
    }

    /**
     * An empty setting means the format's default name: pubring.gpg for format 1, otherwise
     * pubring.kbx.
     */
    private String getPublicKeyringFile()
    {
        if ( 0 == this.publicKeyringFile.length() )
        {
            if ( 1 == this.keyringFormat )
            {
                return "pubring.gpg";
            }

            return "pubring.kbx";
        }
        else
        {
            return this.publicKeyringFile.getText();
        }
    }

    /**
     * Setting the default name for the current format stores an empty value, so the default
     * follows later format changes.
     */
    private void setPublicKeyringFile( String filename )
    {
        if ( ( ( 1 == this.keyringFormat ) && ( 0 == StringUtils.compare( "pubring.gpg", filename ) ) ) || ( ( 2 == this.keyringFormat ) && ( 0 == StringUtils.compare( "pubring.kbx", filename ) ) ) )
        {
            this.publicKeyringFile.clear();
        }
        else
        {
            this.publicKeyringFile.assign( filename );
        }
    }

    /**
     * An empty setting means secring.gpg for format 1, otherwise the private-keys-v1.d directory.
     */
    private String getSecretKeyringFile()
    {
        if ( 0 == this.secretKeyringFile.length() )
        {
            if ( 1 == this.keyringFormat )
            {
                return "secring.gpg";
            }

            return "private-keys-v1.d";
        }
        else
        {
            return this.secretKeyringFile.getText();
        }
    }

    private void setSecretKeyringFile( String filename )
    {
        if ( ( ( 1 == this.keyringFormat ) && ( 0 == StringUtils.compare( "secring.gpg", filename ) ) ) || ( ( 2 == this.keyringFormat ) && ( 0 == StringUtils.compare( "private-keys-v1.d", filename ) ) ) )
        {
            this.secretKeyringFile.clear();
        }
        else
        {
            this.secretKeyringFile.assign( filename );
        }
    }

    @Override
    public void onMessage( String message )
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.assign( "Changing current key to \"" );
        buffer.append( message );
        buffer.append( "\"" );
        this.onWarning( buffer.getText() );
        PgpKeyHolder key = this.keyring.findKey( message );
        if ( key == null )
        {
            this.logError( 114, PgpUtil.errorText( 114 ) );
            throw new SshException( 114, PgpUtil.errorText( 114 ) );
        }

        this.onWarning( "Finished changing key" );
        this.setCurrentKey( key );
    }

    @Override
    public void handleEvent( String title,
                             String keyId,
                             String fingerprint,
                             String[] userIds )
    {
        this.logPassphraseAttempt( title, keyId, fingerprint, userIds );
    }

    @Override
    public void onWarning( String message )
    {
        if ( this.logLevel >= 1 )
        {
            this.logMessage( message );
        }
    }

    @Override
    public void onInfo( String message )
    {
        if ( this.logLevel >= 2 )
        {
            this.logMessage( message );
        }
    }

    @Override
    public void onStatusChanged( PgpKeyHolder key,
                                 boolean carriageReturn,
                                 boolean showUserIds )
    {
        if ( this.logLevel >= 2 )
        {
            this.logMessage( key.describe( this.logLevel >= 3,
                                           carriageReturn,
                                           showUserIds ) );
        }
    }

    @Override
    public boolean isSupported( int logLevel )
    {
        return this.logLevel >= logLevel;
    }

    public void logPassphraseAttempt( String title,
                                      String keyId,
                                      String fingerprint,
                                      String[] userIds )
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.assign( "Trying passphrase for key(" );
        buffer.append( title );
        buffer.append( ", id=" );
        buffer.append( keyId );
        buffer.append( ", fingerprint=" );
        buffer.append( fingerprint );
        buffer.append( ")" );
        this.onInfo( buffer.getText() );
        this.notifyPassphrase( title,
                               keyId,
                               fingerprint,
                               userIds );
    }

    /**
     * The error is logged as a warning and also passed to the listener, so it appears even at a
     * low log level only if the listener handles onError.
     */
    public void logError( int error,
                          String error_desc )
    {
        TextBuffer3 buffer = new TextBuffer3();
        buffer.assign( "Error[" );
        buffer.append( error );
        buffer.append( "]: " );
        buffer.append( error_desc );
        this.onWarning( buffer.getText() );
        this.onError( error,
                      error_desc );
    }

    @Override
    public void onError( int error,
                         String errorDesc )
    {
        if ( this.listener != null )
        {
            this.listener.onProgress( error,
                                   errorDesc );
        }
    }

    public void notifyPassphrase( String title,
                                  String keyId,
                                  String fingerprint,
                                  String[] userIds )
    {
        if ( this.listener != null )
        {
            this.listener.onEvent( title,
                                        keyId,
                                        fingerprint,
                                        userIds );
        }
    }

    public void logMessage( String message )
    {
        if ( this.listener != null )
        {
            this.listener.onMessage( message );
        }
    }
}
