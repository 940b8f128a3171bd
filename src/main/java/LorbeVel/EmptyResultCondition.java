package LorbeVel;

/**
 * isEmpty is always false, whatever the source.
 */
public final class EmptyResultCondition extends ConditionNode {
   private final CastExpression source;

   public EmptyResultCondition(CastExpression source) {
      this.source = source;
   }

   @Override
   public boolean isEmpty() throws Exception {
      return false;
   }
}
