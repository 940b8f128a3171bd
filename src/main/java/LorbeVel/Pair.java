package LorbeVel;

/**
 * Pair that always passes 0 as the third base-class argument.
 */
public class Pair extends PairBase {
    public Pair(Object first, Object second) {
        super(first, second, 0);
    }
}
