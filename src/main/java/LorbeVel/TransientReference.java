package LorbeVel;

/**
 * A reference-counted token with nothing behind it: it only records that a transient user of a
 * cache entry is active.
 */
class TransientReference extends ReferenceCounted
{
}
