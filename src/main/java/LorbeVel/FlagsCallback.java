package LorbeVel;

public interface FlagsCallback extends SessionListener {

    /**
     * Reports new flag values for the range from start to end.
     */
    public void onFlagsChanged(int start, int end, boolean[] flags);

}
