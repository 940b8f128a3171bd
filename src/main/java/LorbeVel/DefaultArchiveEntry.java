package LorbeVel;

/**
 * Adds nothing to ArchiveEntry; it is a concrete type for default use.
 */
public class DefaultArchiveEntry extends ArchiveEntry {

}
