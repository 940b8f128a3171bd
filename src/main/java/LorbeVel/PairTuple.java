package LorbeVel;

public class PairTuple extends BasePair {
    public PairTuple(Object from, Object to) {
        super(from, to);
        // Mode 1 is set for every pair; other BasePair modes are set elsewhere.
        setMode(1);
    }
}
