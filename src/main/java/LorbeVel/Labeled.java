package LorbeVel;

/**
 * Denotes an object that has a label.
 */
public interface Labeled
{
    /**
     * Returns the label for the object.
     */
    String getLabel();
}
