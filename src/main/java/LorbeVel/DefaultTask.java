package LorbeVel;

/**
 * Adds nothing to ObjectIdentifier; it exists only as a distinct type.
 */
class DefaultTask extends ObjectIdentifier {
}
