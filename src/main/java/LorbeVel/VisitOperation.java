package LorbeVel;

/**
 * An operation a {@link Visitor} executes on the node it visits: applied to the node and the
 * node's payload, it yields a result of type R.
 */
public interface VisitOperation<R, P>
{
   /**
    * Applies this operation to a visited node.
    *
    * @param node the visited node
    * @param payload the payload the node carries
    * @return the result of the operation
    * @throws Exception if the operation fails
    */
   public R apply(Visitor<P> node, P payload) throws Exception;
}
