package LorbeVel;

/**
 * <p> A visitor that executes operations on the structures it visits.
 */
public interface Visitor<P>
{

   /**
    * <p> Executes an operation.
    *
    * @param <R> result type of the operation
    * @param operation The operation to execute
    * @throws Exception if an exception is thrown during execution.
    */
   public <R> void visit(VisitOperation<R, P> operation) throws Exception;

   /**
    * Return the visitor with explicitly specified type.
    *
    * @return The unwrapped visitor
    */
   public Visitor<P> unwrap();
}// Visitor
