package LorbeVel;

/**
 * Process-wide singleton, created eagerly when the class loads.
 */
public class SharedInstanceHolder
extends Assert {
    private static final SharedInstanceHolder INSTANCE = new SharedInstanceHolder();

    private SharedInstanceHolder() {
    }

    public static Assert getInstance() {
        return INSTANCE;
    }
}
