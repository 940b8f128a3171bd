package LorbeVel;

/**
 * Called with a new state code.
 */
public interface StateListener
{
    void onStateChanged(int state);
}
