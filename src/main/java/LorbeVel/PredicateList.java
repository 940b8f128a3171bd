package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A conjunction of constraints on one expression: one component of a {@link Disjunction}. An
 * empty list stands for 'true'; the operations below return null for a list that is 'false' or
 * has nothing left.
 */
class PredicateList extends ArrayList<Constraint>
{
   /**
    * Returns a copy holding the constraints whose origin ranks at least the given propagation
    * mode, or null when none does.
    */
   public PredicateList filter( PropagationMode delta )
   {
      PredicateList result = new PredicateList();
      for( Constraint pred : this )
      {
         if( pred.atLeast( delta ) )
         {
            result.add( pred );
         }
      }

      return result.isEmpty() ? null : result;
   }

   /**
    * Orders the constraints by value and operator and merges each with the one kept before it
    * through the constraint rules, all records positioned at the row of the expression. Returns
    * null when two constraints cannot both hold (the list is 'false').
    */
   public PredicateList orderAndReduce( ComparableRecord expression, MetadataResolver resolver,
         QueryContext3 ctx ) throws Exception
   {
      PredicateList sorted = new PredicateList();
      sorted.addAll( this );
      Collections.sort( sorted, new Constraint.ConstraintComparator( ctx ) );

      int position = expression.getExpression().getPosition();
      PredicateList result = new PredicateList();
      for( Constraint pred : sorted )
      {
         if( result.isEmpty() )
         {
            result.add( pred );
            continue;
         }

         Constraint last = result.remove( result.size() - 1 );
         Constraint[] kept = last.applyTo( pred, position, ctx );
         if( kept.length == 0 )
         {
            return null;
         }

         Collections.addAll( result, kept );
      }

      return result;
   }
}
