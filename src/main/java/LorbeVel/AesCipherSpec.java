package LorbeVel;

/**
 * Cipher specification with a 128-bit key and a 64-bit block.
 */
public class AesCipherSpec extends BaseTask {

        /** The tag length. */
        private int tagLength = 0;

        /** The iterations count. */
        private int iterationCount = 0;

        /**
         * Create a new AesCipherSpec instance.
         */
        public AesCipherSpec() {
                // The key is fixed at 128 bits and the block, tag and IV at 64 bits; the ranges
                // allow no other size.
                keySizeRanges = new SizeRange[] {new SizeRange(128, 128, 0)};
                blockSizeRanges = new SizeRange[] {new SizeRange(64, 64, 0)};
                tagLength = 64;
                blockSize = 64;
                ivSize = 64;
                keySize = 128;
                rounds = 1;
                counter = 1;
        }

        /**
         * Initializes key material.
         *
         * @throws InvalidInputException If the key could not be produced.
         */
         @Override
         public void initKey() throws InvalidInputException {

                 // Key byte length is the key size in bits divided by 8: 128 / 8 = 16 random
                 // bytes.
                 setKey(CryptoFactory.randomBytes(keySize / 8));
         }

         /**
          * Initializes IV material.
          *
          * @throws InvalidInputException If the IV could not be produced.
          */
         @Override
         public void initIv() throws InvalidInputException {

                 // The IV length follows the block size: 64 / 8 = 8 bytes.
                 setIv(CryptoFactory.randomBytes((blockSize / 8)));
         }

         /**
          * Sets the tag length.
          *
          * @param blockSize The tag length.
          */
         public void setTagLength( int blockSize ) {

                 // Despite the method name, this only stores the tag length and performs no
                 // validation.
                 this.tagLength = (blockSize);
         }

         /**
          * Sets the iterations count.
          */
        public void setIterationCount(int ic) {

                this.iterationCount = ic;
        }

         /**
          * Creates a decryptor using a certain key and IV.
          *
          * @param key    The key.
          * @param iv     The initialisation vector.
          * @return       The ByteTransform instance.
          * @throws InvalidInputException If the transform was unable to be created.
          */
         @Override
         public ByteTransform newDecryptor(byte[] key, byte[] iv )
         throws InvalidInputException {

                 return new KeyedDecipher(key, iv
                                 ,rounds, counter, tagLength, iterationCount, ivSize);
         }

         /**
          * Creates an encryptor using a certain key and IV.
          *
          * @param key    The key.
          * @param iv     The initialisation vector.
          * @return       The ByteTransform instance.
          * @throws InvalidInputException If the transform was unable to be created.
          */
         @Override
         public ByteTransform newEncryptor(byte[] key, byte[] iv)
         	throws InvalidInputException {

                 return new KeyedCipher(key, iv
                                 , rounds, counter, tagLength, iterationCount, ivSize);
         }
}
