package LorbeVel;

/**
 * Defaults: 256-bit key, 128-bit block and IV. Key sizes from 128 to 256 in steps of 64 are
 * allowed.
 */
public class AesSettings extends BaseTask {
    public AesSettings() {
        this.keySizeRanges = new SizeRange[] {
                new SizeRange(128, 256, 64)
        };

        this.blockSizeRanges = new SizeRange[] {
                new SizeRange(128, 128, 0)
        };

        this.blockSize = 128;
        this.ivSize = 128;
        this.keySize = 256;
        this.rounds = 1;
        this.counter = 1;
    }

    @Override
    public void initKey() throws InvalidInputException {
        // The key length in bytes comes from keySize in bits. Example: 256 gives 32.
        setKey(CryptoFactory.generateBytes(keySize / 8));
    }

    @Override
    public void initIv() throws InvalidPaddingException {
        // The IV is sized from blockSize, not ivSize. Both are 128 by default.
        setIv(CryptoFactory.generateBytes(blockSize / 8));
    }

    @Override
    public ByteTransform newDecryptor(byte[] key, byte[] iv)
            throws InvalidPaddingException {
        // A rounds value of 7 selects the key-only transform, which uses no IV. The encryptor
        // makes the same choice, so both directions stay paired.
        if (rounds == 7) {
            return new KeyOnlyCipher(key, false);
        } else {
            return new TableDrivenBlockCipher(key, iv, this.rounds, this.counter,
                    this.ivSize);
        }
    }

    @Override
    public ByteTransform newEncryptor(byte[] key, byte[] iv)
            throws InvalidPaddingException {
        if (rounds == 7) {
            return new KeyOnlyCipher(key, true);
        } else {
            return new DictionaryDecoder(key, iv, this.rounds, this.counter,
                    this.ivSize);
        }
    }
}
