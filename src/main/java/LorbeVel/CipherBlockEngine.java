package LorbeVel;

class CipherBlockEngine extends BlockCipherMode
{
  private int[] key = new int[4];

  CipherBlockEngine(byte[] key, byte[] iv, int keylen, int type, int length, int mode)
  {
     super(iv, length, length, keylen, type, mode);
     BlockTransform.loadKey(key, this.key);
     supportsEncrypt = true;
     supportsDecrypt = true;
  }

  protected void encryptBlock() throws Exception
  {
     // Operations 3 and 4 run the inverse transform; all others run the forward transform.
     if((operation == 4) ||(operation == 3))
       BlockTransform.transformInverse(block, key);
     else
       BlockTransform.transformForward(block, key);
  }
}
