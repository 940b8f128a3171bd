package LorbeVel;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is implementation of an crypto service
 * that relies on JCE crypto base.
 */
class JceCipherProvider
extends CipherParameters
{

    /**
     * Created and sized on the first initKey call, then reused for every later key.
     */
    private KeyGenerator keyGenerator = null;
    private String algorithm;
    private String provider;
    private SecureWiper random;

    /**
     * Constructor. Build the instance up with given algorithm and
     * provider.
     * @param algorithm the algorithm name like aes or des
     * @param provider the jce provider or null if none to be used.
     */
    public JceCipherProvider(
        String algorithm,
        String provider
    )
    {
        // Names are matched upper-cased, so "aes" and "AES" select the same settings. An unknown
        // name sets none of the sizes here and keeps the base class values.
        this.algorithm = algorithm.toUpperCase();
        this.provider = provider;

        if (this.algorithm.equals("AES"))
        {
            // Options for AES
            this.keySizeRanges=new SizeRange[]{new SizeRange(128,256,64)};
            this.blockSizeRanges=new SizeRange[]{new SizeRange(128,128,0)};
            // Sizes are in bits. The block size is divided by 8 where bytes are needed, so AES IVs
            // are 16 bytes.
            this.blockSize =128;
            this.ivSize = 128;
            this.keySize = 256;
            this.rounds=1;
            this.counter=1;
        }
        else if((this.algorithm.equals("3DES") || this.algorithm.equals("TRIPLEDES")))
        {
            // JCE knows triple DES as "DESede", so both aliases are mapped to that name before any
            // generator or cipher is requested.
            this.algorithm="DESede";
            // Options for 3des
            this.keySizeRanges=new SizeRange[]{new SizeRange(128,192,64)};
            // A 128-bit default key is two-key triple DES. The encryptor and decryptor widen such
            // 16-byte keys to 24 bytes.
            this.keySize = 128;
            this.blockSize = 64;
            this.ivSize = 64;
            this.rounds=1;
            this.counter=1;
        }
        else if(this.algorithm.equals("DES"))
        {
            // Options for Des
            this.keySizeRanges=new SizeRange[]{new SizeRange(64,64,0)};
            this.blockSizeRanges=new SizeRange[]{new SizeRange(64,64,0)};
            this.blockSize=64;
            this.ivSize = 64;
            this.keySize=64;
            this.rounds=1;
            this.counter=1;
        }
        else if(this.algorithm.equals("BLOWFISH"))
        {
            // Options for Blow Fish
            this.keySizeRanges=new SizeRange[]{new SizeRange( ByteConstants.allowShortKeys ? 32: 112,448,1)};
            this.blockSizeRanges=new SizeRange[]{new SizeRange(64,64,0)};
            this.blockSize=64;
            this.ivSize = 64;
            this.keySize=128;
            this.rounds=1;
            this.counter=1;
        }
        else if (this.algorithm.equals("RC2"))
        {
            // Options for Rc2
            this.keySizeRanges=new SizeRange[]{new SizeRange( ByteConstants.allowShortKeys ? 8: 112,128,8)};
            this.blockSizeRanges=new SizeRange[]{new SizeRange(64,64,0)};
            this.blockSize=64;
            this.ivSize = 64;
            this.keySize=64;
            this.rounds=1;
            this.counter=1;
        }
        else if (this.algorithm.equals("RC4") || this.algorithm.equals("ARCFOUR"))
        {
            // Options for RC4
            this.algorithm="ARCFOUR";
            // The name is stored as ARCFOUR because buildTransformation and the ciphers test for
            // that spelling to drop the IV.
            this.keySizeRanges=new SizeRange[]{
                new SizeRange(ByteConstants.allowShortKeys ? 8:112,2048,8)
            };
            this.blockSizeRanges=new SizeRange[]{
                new SizeRange(8,2048,8)
            };
            this.blockSize=64;
            this.ivSize= 64;
            this.keySize=128;
            this.rounds=2;
            this.counter=1;
        }
        // Random source for initIv, created with the same provider name as the ciphers.
        random=new SecureWiper ( true,provider,null);
    }

    /**
     * Setup the key using the key generator
     * @throws InvalidPaddingException
     */
    @Override
    public void initKey()
    throws InvalidInputException
    {
        // open it if it is not there
        if(keyGenerator == null )
        {
            // The generator comes from the named provider when one is given, else from the default
            // providers. Any lookup failure, such as an unknown algorithm, is rethrown with its
            // message as InvalidPaddingException. Sizing happens only in this branch, so a keySize
            // changed after the first initKey does not change later keys.
            try
            {
                // Search for the provider.
                if(provider != null)//based on provider
                {
                    keyGenerator = KeyGenerator.getInstance(this.algorithm,provider);
                }
                else
                {
                    keyGenerator = KeyGenerator.getInstance(this.algorithm);
                }
            }
            catch(Exception e)
            {
                throw new InvalidPaddingException(e.getMessage());
            }

            // Initialize the key based on its size.
            // A 64 bit DES key carries 56 effective bits, which is what JCE expects; a 3DES key
            // of 128 or 192 bits likewise 112 or 168.
            keyGenerator.init(
                this.algorithm.equals("DES") && keySize == 64 ? 56
                    : this.algorithm.equals("DESede") ? keySize / 8 * 7 : keySize);
        }

        // Ask the key generator to create the appropriate key
        this.setKey(keyGenerator.generateKey().getEncoded());
    }

    /**
     * Generate random input value bytes
     * @throws InvalidPaddingException if it cannot be.
     */
    @Override
    public void initIv()
    throws InvalidPaddingException
    {
        // First generate the secure random bytes.
        byte[] x=new byte[this.blockSize/8];
        // One random byte per 8 bits of block size: 16 for AES, and 8 for DES, 3DES, Blowfish, RC2
        // and RC4.
        this.random.fillRandom(x);

        // Use the random bytes as the iv
        this.setIv(x);
    }


    /**
     * It creates the correct instance of the encryptor
     * @return encryptor instance
     * @throws InvalidPaddingException if parameters do not work together
     */
    @Override
    public ByteTransform newEncryptor(byte[] keyBytes, byte[] initVector)
        throws InvalidPaddingException
    {
        // rounds is passed as the block mode and counter as the padding code. The constructor's 1
        // and 1 give mode 1 (CBC) with padding 1 (NoPadding). RC4's rounds of 2 gives mode 2,
        // which also means no IV.
        return new Encryptor(
            keyBytes,
            initVector,
            this.rounds,
            this.counter,
            this.blockSize/8,
            this.ivSize,
            this.algorithm,
            this.provider);
    }

    /**
     * It creates the correct instance of the decryptor
     * @return decryptor instance
     * @throws InvalidPaddingException if parameters do not work together.
     */
    @Override
    public ByteTransform newDecryptor(byte[] keyBytes, byte[] initVector)
        throws InvalidPaddingException
    {
        return new Decryptor(
            keyBytes,
            initVector,
            this.rounds,
            this.counter,
            this.blockSize/8,
            this.ivSize,
            this.algorithm,
            this.provider);
    }


    /* ================ STATIC HELPERS =================== */

    /**
    * Return the transformation instance that could be used in this
    * encryption/decryption situation
    * @param tformName name of algorithm like aes or des
    * @param mode numeric value of the block mode
    * @param padding numeric value of the padding
    * @param segSize segment size for the OFB and CFB modes
    * @param provider name of the JCE provider or null if none is needed.
    * @return the transformation name.
    */
    public static String buildTransformation(
        String tformName,
        int mode,
        int padding,
        int segSize,
        String provider)
    {
        // The special names are tested before the generic mode/padding forms, so they never reach
        // them. AES with mode 5 under BCFIPS gets a fixed CBC transformation instead of
        // "AES/CTS/...".
        if ( tformName.equalsIgnoreCase("aes") && mode == 5 && "BCFIPS".equals(provider))
        {
            // Handle FIPS as its different.
            return "AES/CBC/CS3Padding";
        }

        // The GCM and CCM names ignore mode, padding and segment size entirely.
        if ( tformName.equalsIgnoreCase("aes-gcm") || tformName.equalsIgnoreCase("aesgcm") )
        {
            return "AES/GCM/NoPadding";
        }

        if (tformName.equalsIgnoreCase("aesccm"))
        {
            return "AES/CCM/NoPadding";
        }

        // RC4 always gets ECB with no padding, whatever mode or padding is asked for.
        if (tformName.equalsIgnoreCase("RC4") || tformName.equalsIgnoreCase("ARCFOUR"))
        {
            return "ARCFOUR/ECB/NoPadding";
        }

        // The rename happens before the generic forms below, so the JCE name ends up in the
        // result, e.g. "DESede/CBC/PKCS5Padding".
        if ( tformName.equalsIgnoreCase("3DES") || tformName.equalsIgnoreCase("TRIPLEDES"))
        {
            tformName="DESede";
        }

        // OFB (3) appends the segment size and never pads, e.g. "AES/OFB8/NoPadding" for segSize
        // 8.
        if ( mode == 3 )
        {
            return tformName+"/"+ isValidBlockSize(mode) + segSize +"/"+ "NoPadding";
        }

        // CFB (4) appends the segment size and keeps the padding, e.g. "AES/CFB8/PKCS5Padding" for
        // padding 2 and no provider.
        if ( mode == 4 )
        {
            return tformName+"/"+ isValidBlockSize(mode) + segSize +"/"+ paddingName( padding, provider);
        }

        // Mode 1, padding 2 and no provider give "AES/CBC/PKCS5Padding". An unknown mode or
        // padding leaves an empty part, as in "AES//NoPadding".
        return tformName+"/"+ isValidBlockSize(mode) + "/" + paddingName( padding, provider);
    }

    /**
    * Encode a block mode to it's full form
    * @param mode short form of mode
    * @return jce complied form of same thing.
    */
    public static String isValidBlockSize(int mode)
    {
        // Maps the mode codes 1 to 6. Any other value gives an empty string, which
        // buildTransformation inserts as is.
        switch (mode)
        {
            case 1:
                return "CBC";
            case 2:
                return "ECB";
            case 3:
                return "OFB";
            case 4:
                return "CFB";
            case 5:
                return "CTS";
            case 6:
                return "CTR";
            default:
                return "";
        }
    }

    /**
    * Determine the string representing the padding description
    * @param paddingToEncode integer value representing type of padding method
    * @param provider provider
    * @return human readable name of parameter.
    */
    public static String paddingName( int paddingToEncode, String provider)
    {
        switch (paddingToEncode)
        {
            case 1:
                return "NoPadding";

            case 2:
                // With no provider named this is "PKCS5Padding". Any named provider gets
                // "PKCS7Padding" instead.
                if (provider == null)
                {
                    return "PKCS5Padding";
                }

                return "PKCS7Padding";

            case 3:
                return "Zeros";

            case 4:
                return "X9.23Padding";

            case 5:
                // Only the BCFIPS provider gets the "-2" spelling.
                if (provider != null && provider.equals("BCFIPS"))
                {
                    // Used by FIPS code.
                    return "ISO10126-2Padding";
                }

                return "ISO10126Padding";

            default:
                return "";
        }
    }

    /**
     * Encrypts through a JCE Cipher built on first use from the transformation. The block-level
     * hook of the base class is not used.
     */
    class Encryptor
    extends BlockCipherMode2
    {
        private Cipher cipher = null;
        private String algorithm;
        private String transformation;
        private String provider;
        private byte[] keyBytes;

        /**
         * Constructor. Pass data around.
         */
        Encryptor(
            byte[] keyBytes,
            byte[] initVector,
            int mode,
            int padding,
            int blockSize,
            int segSize,
            String algorithm,
            String provider)
        throws InvalidPaddingException
        {
            // up the call chain.
            super(initVector, blockSize, blockSize,mode, padding, segSize);

            this.algorithm = algorithm;

            // assemble the transformation for use when we need it.
            this.transformation = JceCipherProvider.buildTransformation(
                algorithm,
                mode,
                padding,
                segSize,
                provider
            );

            // ARCFOUR takes no IV: mode 2 makes initCipher pass null instead of an
            // IvParameterSpec.
            if ( algorithm.equalsIgnoreCase("arcfour"))
            {
                // no block mode for really stream based approaches.
                this.mode = 2;
            }

            // Expand a 16 byte DESede key to 24 bytes
            if (algorithm.equalsIgnoreCase("DESede")
                && keyBytes.length == 16)
            {
                // A 16-byte key K1|K2 becomes K1|K2|K1. Bytes 0-15 are copied, then bytes 0-7
                // again as the last 8 bytes. Keys of any other length are used as given.
                this.keyBytes = new byte[24];
                System.arraycopy(keyBytes, 0, this.keyBytes, 0, 16);
                System.arraycopy(keyBytes, 0, this.keyBytes, 16, 8);
            }
            else
            {
                this.keyBytes = keyBytes;
            }

            // set up the provider for use now
            this.provider = provider;
        }

        /**
         * Do pure stream mode
         */
        @Override
        public int transformStream(
            byte[] inBuf,
            int offset,
            int length,
            byte[] outBuf,
            int outOffset
        )
            throws Exception
        {
            // The cipher is created on the first call of either method and then reused. Stream
            // calls and one-time calls therefore share its state.
            initCipher();

            // do it and update as we go.
            byte[] bufResults = cipher.update(inBuf, offset, length);

            // update can buffer its input without producing output, for example less than a full
            // block. That counts as 0 bytes written.
            if (bufResults == null )
            {
                return 0;
            }

            // Consume the transient part
            System.arraycopy(
                bufResults,
                0,
                outBuf,
                outOffset,
                bufResults.length);

            // outBuf must have room for this many bytes from outOffset, or the copy throws
            // IndexOutOfBoundsException.
            return bufResults.length;

        }

        /**
         * Do one-time transform
         */
        @Override
        public byte[]
        transform(byte[] input, int offset, int length)
        throws Exception
        {
            // doFinal finishes the data, including padding, and leaves the cipher reset to its
            // initialized key and IV.
            initCipher();

            // do it once now.
            return cipher.doFinal(input, offset, length);
        }

        /**
         * Creates and initializes the cipher on first use.
         */
        private void initCipher()
        throws Exception
        {
            // The cipher is built only once; later calls keep the existing cipher and its state.
            if (cipher != null)
            {
                return;
            }

            // create the transformation instance
            if (provider != null )
            {
                this.cipher = Cipher.getInstance(this.transformation, provider);
            }
            else
            {
                this.cipher = Cipher.getInstance(this.transformation);
            }

            // initialize it for use now.
            cipher.init(
                Cipher.ENCRYPT_MODE,
                new SecretKeySpec(
                    this.keyBytes,
                    this.algorithm
                ),
                this.mode == 2 ? null : new IvParameterSpec(this.key)
            );
        }

        /**
         * Required abstract, And this is not needed
         */
        @Override
        protected void encryptBlock()
        throws Exception
        {
            // Every transform goes through the JCE cipher, so reaching this block hook is an
            // error.
            throw new ParseException("Fips should not call encrypt.");
        }
    }

    /**
     * Decrypting counterpart of Encryptor, with the same transformation, key widening and IV
     * rules.
     */
    class Decryptor
    extends BlockCipherMode
    {
        private Cipher cipher = null;
        private String algorithm;
        private String transformation;
        private String provider;
        private byte[] keyBytes;

        /**
         * Constructor. Pass data around.
         */
        Decryptor(
            byte[] keyBytes,
            byte[] initVector,
            int mode,
            int padding,
            int blockSize,
            int segSize,
            String algorithm,
            String provider
        )
        throws InvalidPaddingException
        {
            // up the call chain.
            super(initVector, blockSize, blockSize,mode, padding, segSize);

            this.algorithm = algorithm;

            // assemble the transformation for use when we need it.
            this.transformation = JceCipherProvider.buildTransformation(
                algorithm,
                mode,
                padding,
                segSize,
                provider);

            if ( algorithm.equalsIgnoreCase("arcfour"))
            {
                // no block mode for really stream based approaches.
                this.mode = 2;
            }

            // Expand a 16 byte DESede key to 24 bytes
            if (algorithm.equalsIgnoreCase("DESede")
                && keyBytes.length == 16)
            {
                // The same K1|K2|K1 widening as Encryptor, so a 16-byte key decrypts what it
                // encrypted.
                this.keyBytes = new byte[24];
                System.arraycopy(keyBytes,0,this.keyBytes,0,16);
                System.arraycopy(keyBytes,0,this.keyBytes,16,8);
            }
            else
            {
                this.keyBytes = keyBytes;
            }

            // set up the provider for use now
            this.provider = provider;
        }

        /**
         * decrypt in stream mode
         */
        @Override
        public int transformStream(
            byte[] inBuf,
            int offset,
            int length,
            byte[] outBuf,
            int outOffset
        ) throws Exception
        {
                initCipher();

                // do it and update as we go.
                byte[] results = cipher.update(inBuf, offset, length);

                // Input buffered without output counts as 0 bytes written.
                if (results == null )
                {
                    return 0;
                }

                // Consume the transient part
                System.arraycopy(
                    results,
                    0,
                    outBuf,
                    outOffset,
                    results.length);

                return results.length;
        }

        /**
         * Do one-time transform
         */
        @Override
        public byte[] transform(byte[] inBuf, int offset, int length)
        throws Exception
        {
            initCipher();

            // do it once now.
            return cipher.doFinal(inBuf, offset, length);
        }

        /**
         * Creates and initializes the cipher on first use.
         */
        private void initCipher()
        throws Exception
        {
            if (cipher != null )
            {
                // one time only.
                return;
            }

            // create the transformation instance
            if (provider != null )
            {
                this.cipher = Cipher.getInstance(this.transformation, provider);
            }
            else
            {
                this.cipher = Cipher.getInstance(this.transformation);
            }

            // initialize it for use now.
            this.cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(
                        this.keyBytes,
                        this.algorithm
                    ),
                    this.mode == 2 ? null : new IvParameterSpec(this.key)
                );
        }

        /**
         * Required abstract, And this is not needed
         */
        @Override
        protected void encryptBlock()
        throws Exception
        {
            throw new ParseException("Fips should not call decrypt.");
        }
    }
}
