package LorbeVel;

/**
 * The state an XML stream reader keeps for its subclasses next to its own; XmlElementCacheStream
 * holds one and reads no member of it.
 */
class XmlStreamState
{
}
