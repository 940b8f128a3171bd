package LorbeVel;

/**
 * Fixed configuration set in the constructor, together with an indent of 3.
 */
class DefaultSettings2 extends TypedValue2 {
    public DefaultSettings2() {
        setTypeWithFlag(28, 1, false);
        indent = 3;
    }
}
