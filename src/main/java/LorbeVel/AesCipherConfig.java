package LorbeVel;

public class AesCipherConfig extends BaseTask {
    public AesCipherConfig() {
        // Key and block sizes run 128 to 256 in steps of 64.
        keySizeRanges = new SizeRange[] { new SizeRange(128, 256, 64) };

        blockSizeRanges = new SizeRange[] {
            new SizeRange(128, 256,
                64) };
        
        blockSize = 128;
        feedbackSize = 128;
        keySize = 256;
        rounds = 1;
        counter = 1;
    }

    @Override
    public void initKey() throws InvalidInputException {
        // Sizes are in bits; 256 gives a 32-byte key and a 128-bit block a 16-byte iv.
        setKey(CryptoFactory.randomBytes(keySize / 8));
    }

    @Override
    public void initIv() throws InvalidInputException {
        setIv(CryptoFactory.randomBytes(blockSize / 8));
    }

    @Override
    public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
       // Block size is passed in bytes, feedback size in bits.
       return new BlockCipherEngine(key, iv, rounds, counter, blockSize / 8, feedbackSize );
    }

    @Override
    public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
    	return new CipherModeStream(key, iv, rounds, counter, blockSize / 8 , feedbackSize );
    }
   
}
