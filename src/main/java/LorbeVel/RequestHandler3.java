package LorbeVel;

/**
 * Visitor that is also invoked once per call context.
 */
interface RequestHandler3 extends TreeVisitor {

  void handle(CallContext2 context) throws ODataException;

}
