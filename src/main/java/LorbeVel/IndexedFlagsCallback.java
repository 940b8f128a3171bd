package LorbeVel;

public interface IndexedFlagsCallback extends EventSink
{
    /**
     * Receives a block of flags at a given position.
     */
    void acceptFlags(int position, int size, boolean [] data);
}
