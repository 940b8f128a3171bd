package LorbeVel;

/**
 * Records codes, with or without a message; clear and total act on what was recorded.
 */
public interface Tally {
    void clear();

    void record(int code, String message);

    void record(int code);

    int total();
}
