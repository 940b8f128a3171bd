package LorbeVel;

/**
 * Used to notify listeners of an index.
 */
public interface IndexCallback
{

    /**
     * Pass the index to the listener.
     *
     * @param index The index.
     */
    public void onSelect(int index);

}
