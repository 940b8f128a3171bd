package LorbeVel;

interface ChunkHandler {

    /**
     * The upload flag tells the handler which direction the chunk moves.
     */
    void handle(CallContext2 scanContext, boolean upload) throws ODataException;

}
