package LorbeVel;

/**
 * A callback that receives a call context and may throw ODataException.
 */
public interface ThrowingConsumer {
	void accept(CallContext2 context) throws ODataException;
}
