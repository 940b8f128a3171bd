package LorbeVel;

/**
 * Pair container.
 */
public class ByteCountPair extends SizedPair {

    public ByteCountPair(Object first, Object second) {
        // Pairs made here always pass size 8 and options 192.
        super(first, second, 8);
        setOptions(192);
    }
}
