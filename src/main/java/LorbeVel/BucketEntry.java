package LorbeVel;

/**
 * A bucket of a cloud object store, as the store connections list it.
 */
public class BucketEntry extends StateHolder2 {
}
