package LorbeVel;

/**
 * One user metadata item of a stored blob, container or file (an x-ms-meta-NAME header): its name
 * without the prefix, and its value.
 */
class MetadataEntry extends HeaderPair {
}
