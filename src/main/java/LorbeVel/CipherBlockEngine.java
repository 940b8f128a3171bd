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
     // Operations 3 and 4 run the inverse transform; all others run the forward transform.
     if((mode == 4) ||(mode == 3))
       XxteaCipher.encrypt(iv, key);
     else
       XxteaCipher.decrypt(iv, key);
  }
}
