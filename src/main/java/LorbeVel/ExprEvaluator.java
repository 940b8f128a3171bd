package LorbeVel;

/**
 * Decides per column whether it can build an Expression2 for it.
 */
public interface ExprEvaluator {
   boolean supports(Column column);

   Expression2 plan(Column column) throws Exception;
}
