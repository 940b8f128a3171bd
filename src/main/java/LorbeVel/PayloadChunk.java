package LorbeVel;

class PayloadChunk {

    /**
     * -1 marks an unset type. data defaults to the shared empty array rather than null.
     */
    public int typeCode = -1;

    public byte[] data = ConfigurableProcessor.EMPTY_BYTES;

    public PayloadChunk() {
    }

    public PayloadChunk(int type, byte[] payload) {
        this.typeCode = type;
        this.data = payload;
    }

}
