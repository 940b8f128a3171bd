package LorbeVel;

/**
 * Mutable box for one Handle, null until set.
 */
class Holder {
    public Handle handle = null;
}
