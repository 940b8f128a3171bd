package LorbeVel;

/**
 * Adds nothing to IfGreaterFunction.
 */
public class DefaultOperator extends IfGreaterFunction {
	

}
