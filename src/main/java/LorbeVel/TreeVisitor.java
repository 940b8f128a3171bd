package LorbeVel;

/**
 * Callback invoked with the call context for each attribute item.
 */
public interface TreeVisitor {

	void visit(CallContext2 context, AttributeItem item) throws ODataException;

}
