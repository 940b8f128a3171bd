package LorbeVel;

/**
 * Callback that receives one value at a time.
 */
interface ObjectCallback
{
	void accept(Object value);
}
