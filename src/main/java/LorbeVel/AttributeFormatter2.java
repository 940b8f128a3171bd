package LorbeVel;

/**
 * A formatter of one attribute value, chosen by name in a script or by data type.
 */
public abstract class AttributeFormatter2 extends BaseFormatter {
}
