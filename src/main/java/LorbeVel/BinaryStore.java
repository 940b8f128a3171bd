package LorbeVel;

/**
 * Byte arrays stored and retrieved by name, with names also reachable by index.
 */
interface BinaryStore {
    /**
     * Looks up a name by its index.
     *
     * @param index the index of the name to look up
     * @return the name at index
     */
    String nameAt(int index);

    /**
     * Stores a byte array keyed by a name.
     *
     * @param name a name
     * @param data the data to associate with name
     */
    void put(String name, byte[] data);

    /**
     * Looks up a byte array associated with a name.
     *
     * @param name a name
     * @return the byte array associated with name
     */
    byte[] get(String name);
}
