package LorbeVel;

/**
 * Marker type with no members of its own.
 */
interface BoxRequestHook extends ArchiveCompressor {
}
