package LorbeVel;

/**
 * The base of the nodes of an XML document (elements, attributes); nodes can be cloned.
 */
public abstract class XmlNodeBase implements Cloneable {
}
