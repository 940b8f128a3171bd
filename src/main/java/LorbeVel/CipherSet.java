package LorbeVel;

/**
 * Separate client and server key and IV holders, each created empty.
 */
class CipherSet
{
    public KeyHolder clientKey = new KeyHolder();
    public KeyHolder serverKey = new KeyHolder();
    public KeyHolder clientIv = new KeyHolder();
    public KeyHolder serverIv = new KeyHolder();
}
