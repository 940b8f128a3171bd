package LorbeVel;

/**
 * Package-private constructor, so only classes in this package can subclass it.
 */
public abstract class AbstractBase implements Cloneable {
    // Placeholder base class for objects that need explicit cloning.

    AbstractBase() {
    }

}
