package LorbeVel;

class CipherBlockEngine extends BlockCipherMode
{
  private int[] key = new int[4];

  CipherBlockEngine(byte[] key, byte[] iv, int keylen, int type, int length, int mode)
  {
     super(iv, length, length, keylen, type, mode);
     XxteaCipher.loadKey(key, this.key);
     supportsEncrypt = true;
     supportsDecrypt = true;
  }

  protected void encryptBlock() throws Exception
  {
     // The feedback and counter modes 3, 4 and 6 run the cipher forwards for their keystream; the
     // block modes decipher.
     if((mode == 4) ||(mode == 3) ||(mode == 6))
       XxteaCipher.encrypt(iv, key);
     else
       XxteaCipher.decrypt(iv, key);
  }
}
