package LorbeVel;

/**
 * Adds nothing to IsNumericFunction.
 */
public class DefaultContext2 extends IsNumericFunction 
{
}
