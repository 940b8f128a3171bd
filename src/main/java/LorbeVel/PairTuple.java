package LorbeVel;

public class PairTuple extends Pair {
    public PairTuple(Object from, Object to) {
        super(from, to);
        // Mode 1 is set for every pair; other Pair modes are set elsewhere.
        setMode(1);
    }
}
