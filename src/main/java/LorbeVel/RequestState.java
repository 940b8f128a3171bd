package LorbeVel;

/**
 * Per-request state kept alongside the item range; attempts starts at 0.
 */
class RequestState extends ItemRange {
    public CryptoUtil handle = null;
    public ByteBuffer3 requestHeaders = new ByteBuffer3();
    public ByteBuffer3 responseHeaders = new ByteBuffer3();
    public int attempts = 0;

    public RequestState(int begin, int end, ByteBuffer3 item) {
        super(begin, end, item);
    }
}
