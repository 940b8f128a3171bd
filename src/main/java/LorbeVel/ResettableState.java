package LorbeVel;

/**
 * The working state of a JWS operation: the protected header, the payload (input) and the
 * signature (output).
 */
class ResettableState {
    JwtAlgorithm state = new JwtAlgorithm();
    ByteBuffer3 inputBuffer = new ByteBuffer3();
    ByteBuffer3 outputBuffer = new ByteBuffer3();

    /** Starts over with an empty header, payload and signature. */
    void reset() {
        this.state = new JwtAlgorithm();
        this.inputBuffer.clear();
        this.outputBuffer.clear();
    }
}
