package LorbeVel;

public class S2K extends BaseAttribute
{
   // S2K type: 0 simple, 1 salted, 3 iterated and salted, 4 Argon2, 101 GNU extension.
   private int s2kType;

   // Hash algorithm ID.
   private int hashAlgorithm;
   // Encoded iteration count (for type 3)
   private int iterationCount;
   // Argon2 parameters.
   private Argon2Params argon2Params = new Argon2Params();
   // Salt bytes.
   private TextBuffer4 salt = new TextBuffer4();
   private TextBuffer3 buffer = new TextBuffer3();// Reused by toString

   /**
    * Create an iterated and salted S2K with a random 8 byte salt.
    */
   public S2K()
   {
      this.s2kType = 3;
      this.hashAlgorithm = 2;
      this.iterationCount = 96;
      this.salt.clear();
      PgpUtil.fillRandom(this.salt, 8);
   }// S2K()

   /**
    * Load the S2K from bytes.
    * @param data Bytes to load from
    * @param offset Offset in data where S2K begins
    * @return Number of bytes read
    * @throws SshException If an S2K error occurs.
    */
   public int parse(byte[] data, int offset) throws SshException
   {
      if(data == null || offset < 0 || (data.length <= offset))
      {
         throw new SshException(105, PgpUtil.errorText(105));
      }// if

      int len = 1;
      this.s2kType = data[offset++] & 0xff;
      if(this.s2kType == 4)
      {
         requireBytes(data, offset, 19);
         int iterations = data[offset + 16] & 0xff;
         int parallelism = data[offset + 17] & 0xff;
         int memoryCost = data[offset + 18] & 0xff;
         // Memory size is 2^encodedM KiB and has to fit the derivation's int parameter.
         if(iterations == 0 || parallelism == 0 || memoryCost >= 31)
         {
            throw new SshException(111, "Invalid Argon2 parameters.");
         }// if
         this.salt.setBytesLength(StringUtil.copyRange(data, offset, 16), 16);
         offset += 16;
         this.argon2Params.iterations = data[offset++] & 0xff;
         this.argon2Params.parallelism = data[offset++] & 0xff;
         this.argon2Params.memorySizeExp = data[offset++] & 0xff;
         len = 1 + 19;
         return len;
      }

      if(this.s2kType >= 0)
      {
         requireBytes(data, offset, 1);
         len++;// For hash alg
         this.hashAlgorithm = data[offset++] & 0xff;
      }// if
      // This could be a GNU Extension
      if(this.s2kType == 101)
      {
         // "GNU" (3 bytes) followed by the marker byte 1.
         if((offset + 3 < data.length) && (data[offset] == (byte)0x47) && (data[offset + 1] == (byte)0x4e) && (data[offset + 2] == (byte)0x55) && (data[offset + 3] == (byte)0x01))
         {
            len += 4;
         }// if
         else
         {
            throw new SshException(112, "Unknown GNU S2K Extension.");
         }// else
      }// if
      else
         if(this.s2kType == 1 || this.s2kType == 3 || this.s2kType == 4)
         {
            // Salted and Iterated Salted have Salts.
            requireBytes(data, offset, 8);
            len += 8;
            this.salt.setBytesLength(StringUtil.copyRange(data, offset, 8), 8);
            offset += 8;
         }// else if
      if(this.s2kType == 3)
      {// Iterated salted only. Has Iteration Count.
         requireBytes(data, offset, 1);
         len++;
         this.iterationCount = data[offset] & 0xff;
      }// if
      return len;

   }// parse

   // Ensure that count bytes are available in data starting at offset.
   private static void requireBytes(byte[] data, int offset, int count) throws SshException
   {
      if(data.length - offset < count)
      {
         throw new SshException(105, PgpUtil.errorText(105));
      }// if
   }// requireBytes

   /**
    * Write the S2K to a buffer
    * @param bs Buffer to write to
    * @throws SshException If an encoding error occurs.
    */
   public void write(TextBuffer3 bs) throws SshException
   {
      // The byte layout mirrors parse, so a written S2K parses back to the same fields.
      bs.appendByte((byte)(this.s2kType & 0xff));
      if(this.s2kType == 4)
      {
         bs.appendBytesLength(this.salt.toBytes(), 16);
         bs.appendByte((byte)(this.argon2Params.iterations & 0xff));
         bs.appendByte((byte)(this.argon2Params.parallelism & 0xff));
         bs.appendByte((byte)(this.argon2Params.memorySizeExp & 0xff));
         return;
      }// if
      if(this.s2kType >= 0)
      {
         bs.appendByte((byte)(this.hashAlgorithm & 0xff));
      }// if
      if(this.s2kType == 101)
      {
         bs.append("GNU");
         bs.appendByte((byte)(0x01));
         return;
      }// if
      if(this.s2kType >= 1)
      {
         // Types other than Argon2 carry an 8-byte salt, so only the first 8 bytes of a longer
         // salt are written.
         bs.appendBytesLength(this.salt.toBytes(), 8);// Back to 8 only
      }// if
      if(this.s2kType == 3)
      {
         bs.appendByte((byte)(this.iterationCount & 0xff));
      }// if
   }// write

   /**
    * Set the S2K from given parameters.
    * @param s2kType
    * @param hashAlgorithm
    * @param iterationCount
    * @param salt
    * @param saltLen
    */
   public void setFull(final int s2kType, final int hashAlgorithm, final int iterationCount, final byte[] salt, final int saltLen)
   {
      setParams(s2kType, hashAlgorithm, iterationCount);
      this.salt.setBytesLength(salt, saltLen);
   }// setFull

   public void setParams(final int s2kType, final int hashAlgorithm, final int iterationCount)
   {
      this.s2kType = s2kType;
      this.hashAlgorithm = hashAlgorithm;
      this.iterationCount = iterationCount;
   }// setParams

   public void setArgon2Params(final int iterations, final int parallelism, final int memoryCost)
   {
      this.argon2Params.iterations = iterations;
      this.argon2Params.parallelism = parallelism;
      this.argon2Params.memorySizeExp = memoryCost;
   }// setArgon2Params

   /**
    * Set the S2K type.
    * @param s2kType
    */
   public void setType(int s2kType)
   {
      this.s2kType = s2kType;
   }// setType

   /**
    * This generates a new random 16 byte salt value.
    */
   public void generateSalt()
   {
      this.salt.clear();
      // 16 bytes is the salt length the Argon2 path requires; the constructor's 8 bytes suit the
      // iterated type.
      PgpUtil.fillRandom(this.salt, 16);
   }// generateSalt

   public boolean isGnuDummy()
   {
      return this.s2kType == 101;
   }// isGnuDummy

   /**
    * Get key material from a password.
    * @param out Add the result to this buffer.
    * @param password Password
    * @param keyLength Key length to generate
    * @throws InvalidInputException If an S2K error occurs.
    */
   public void deriveKey(TextBuffer4 out, String password, int keyLength) throws InvalidInputException
   {
      TextBuffer4 pb = new TextBuffer4();// Password bytes

      if(this.s2kType == 4)
      {
         if(this.salt.length() != 16)
         {
            throw new SshException(111, "Invalid salt length for Argon2.");
         }// if
         PgpUtil.encodePassword(pb, password);
         // keyLength is in bits: 256 asks for (256 + 7) / 8 = 32 bytes.
         byte[] key = CryptoUtil.deriveArgon2(2, pb.toBytes(), this.salt.toBytes(), this.argon2Params.iterations, 1 << this.argon2Params.memorySizeExp,
               this.argon2Params.parallelism, (keyLength + 7) / 8);
         out.appendBytesLength(key, key.length);
         return;// Early exit.
      }// if

      // Salted types put the salt before the password, and the iterated count below covers both.
      if(this.s2kType >= 1)
      {
         pb.setBytesLength(this.salt.toBytes(), this.salt.length());
      }// if
      PgpUtil.encodePassword(pb, password);

      // We will iterate, until we have got needed length.
      TextBuffer4 source = new TextBuffer4();// return result - key material
      int increments = 0;
      // Each round preloads one more zero byte than the previous round, so rounds differ. With a
      // 20-byte digest and keyLength 256, two rounds give 40 bytes and the first 32 are kept.
      while((source.length() * 8) < keyLength)
      {
         // Create digest
         byte[] x = new byte[increments];
         CryptoUtil hash = PgpUtil.createDigest(this.hashAlgorithm);

         // Insert increment
         hash.update(x, 0, x.length, false);

         // Hash password bytes.
         hash.update(pb.toBytes(), 0, pb.length(), false);

         // If iterated, handle that.
         if(this.s2kType == 3)
         {
            // Keep hashing the salted password until the decoded count of bytes is reached
            int x1 = this.decodedCount() - pb.length();
            // Counting the first pass, exactly the decoded count of bytes is hashed: 65536 bytes
            // over 20 salted-password bytes is 3276 whole copies plus 16 bytes. A count at or
            // below the input length leaves only the single pass.
            while(x1 > 0)
            {
               hash.update(pb.toBytes(), 0, (pb.length() > x1 ? x1 : pb.length()), false);
               x1 -= pb.length();
            }// while
         }// if

         // Finish off.
         // Finish off and append to output.
         source.append(hash.doFinal());
         increments++;
      }// while

      out.appendBytesLength(source.toBytes(), ((keyLength + 7) / 8));
   }// deriveKey

   // Get - decode - the iteration count. Values of 256 and above are used as they are.
   private int decodedCount()
   {
      int decodedCount;
      if(this.iterationCount >= 256)
         decodedCount = this.iterationCount;
      else
      {
         // The low 4 bits are the mantissa and the high 4 bits the shift: 96 (0x60) gives (16 + 0)
         // << 12 = 65536.
         decodedCount = (16 + (this.iterationCount & 15)) << ((this.iterationCount >> 4) + 6);
      }// else
      return decodedCount;
   }// decodedCount

   @Override
   public String toString()
   {
      // The shared buffer is cleared first so text from an earlier call does not carry over;
      // unknown types return a fixed string without it.
      buffer.clear();
      if(this.s2kType == 4)
      {
         buffer.setText("Type: Argon2");
         buffer.append(", Salt: ");
         PgpUtil.appendHex(this.salt.toBytes(), this.salt.length(), buffer);
         buffer.append(", Iterations: ");
         buffer.appendInt(this.argon2Params.iterations);
         buffer.append(", Parallelism: ");
         buffer.appendInt(this.argon2Params.parallelism);
         buffer.append(", EncodedM: ");
         buffer.appendInt(this.argon2Params.memorySizeExp);
         return buffer.asText();
      }// if

      buffer.setText("Type: ");
      if(this.s2kType == 0)
         buffer.append("Simple S2K");
      else if(this.s2kType == 1)
         buffer.append("Salted S2K");
      else if(this.s2kType == 3)
         buffer.append("Iterated and Salted S2K");
      else if(this.s2kType == 101)
      {
         buffer.append("GNU dummy S2K");
         return buffer.asText();
      }// else if
      else
      {
         return "Unknown S2K";
      }// else

      if(this.s2kType >= 0)
      {
         buffer.append(", Hash: ");
         buffer.append(PgpUtil.hashAlgorithmName(this.hashAlgorithm));
      }// if
      if(this.s2kType >= 1)
      {
         buffer.append(", Salt: ");
         PgpUtil.appendHex(this.salt.toBytes(), this.salt.length(), buffer);
      }// if
      if(this.s2kType == 3)
      {
         buffer.append(", Count: ");
         buffer.appendInt(this.iterationCount);
         buffer.append(", real is: ");
         buffer.appendInt(this.decodedCount());
      }// if
      return buffer.asText();
   }// toString

   public void copyFrom(S2K s2k)
   {
      this.s2kType = s2k.s2kType;
      this.hashAlgorithm = s2k.hashAlgorithm;
      this.iterationCount = s2k.iterationCount;
      this.argon2Params.iterations = s2k.argon2Params.iterations;
      this.argon2Params.parallelism = s2k.argon2Params.parallelism;
      this.argon2Params.memorySizeExp = s2k.argon2Params.memorySizeExp;
      this.salt.clear();
      this.salt.appendBuffer(s2k.salt);
      // The formatting buffer is appended to, not replaced, after the parameters and salt are
      // copied.
      this.buffer.appendBuffer(s2k.buffer);
   }// copyFrom
}// S2K
