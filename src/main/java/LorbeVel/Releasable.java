package LorbeVel;

/**
 * A resource kept in a context registry for a later call (e.g. the open reader of a paged
 * request); it is freed with release.
 */
interface Releasable extends RegistryEntry {
}
