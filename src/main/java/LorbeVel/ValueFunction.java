package LorbeVel;

/**
 * A function applied to one value, with the settings of the connection.
 */
interface ValueFunction {
	Object evaluate(Object value, Context2 context) throws Exception;
}
