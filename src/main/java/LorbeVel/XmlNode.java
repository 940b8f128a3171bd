package LorbeVel;

/**
 * A script directive made from an element: it is told of each child element read under its own.
 */
interface XmlNode {
	void addChild(Element element) throws ElementException;
}
