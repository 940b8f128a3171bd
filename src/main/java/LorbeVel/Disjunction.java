package LorbeVel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A disjunction of predicate lists.
 */
class Disjunction extends ArrayList<PredicateList>
{
   private ComparableRecord expression;

   private Disjunction( ComparableRecord expression )
   {
      this.expression = expression;
   }

   public Disjunction( ComparableRecord expression, PredicateList termList )
   {
      this.expression = expression;
      add( termList );
   }

   public ComparableRecord getExpression()
   {
      return this.expression;
   }

   static class IntervalComparator implements Comparator<Interval>
   {
      private IntervalComparator()
      {
      }

      @Override
      public int compare( Interval i1, Interval i2 )
      {
         if( i1.getLower() == null )
         {
            return i2.getLower() == null ? 0 : -1;
         }
         else if( i2.getLower() == null )
         {
            return 1;
         }

         // Both lower bounds are non-null here; a null lower bound sorts first and is handled
         // above.
         int res = i1.getLower().compareWith( i2.getLower() );
         if( res != 0 )
         {
            return res;
         }

         if( i1.isLowerInclusive() == i2.isLowerInclusive() )
         {
            return 0;
         }

         // At equal lower values an inclusive bound sorts first, so [5 precedes (5 and the sweep
         // starts from the wider interval.
         return i1.isLowerInclusive() ? -1 : 1;
      }
   }

   static class Interval
   {
      private final ComparableRecord lower;

      private final boolean lowerInclusive;

      private final ComparableRecord upper;

      private final boolean upperInclusive;

      Interval( ComparableRecord lower, boolean lowerInclusive, ComparableRecord upper,
            boolean upperInclusive )
      {
         this.lower = lower;
         this.lowerInclusive = lowerInclusive;
         this.upper = upper;
         this.upperInclusive = upperInclusive;
      }

      ComparableRecord getLower()
      {
         return lower;
      }

      boolean isLowerInclusive()
      {
         return lowerInclusive;
      }

      ComparableRecord getUpper()
      {
         return upper;
      }

      boolean isUpperInclusive()
      {
         return upperInclusive;
      }
   }

   /**
    * Do some simplifications on the disjunction.
    *
    * <p>
    * Remove components which are 'true'; leave the disjunction unchanged if a component is 'false'.
    * </p>
    *
    * <p>
    * Remove components which are implied by other components. Clear the disjunction if it is true.
    * </p>
    */
   public void simplify( MetadataResolver resolver, QueryContext3 ctx ) throws Exception
   {
      // With fewer than two components nothing is simplified, not even 'true' terms inside the
      // single component.
      if( size() < 2 )
      {
         return;
      }

      List<PredicateList> simpleList = new ArrayList<PredicateList>();
      for( PredicateList termList : this )
      {
         PredicateList newTermList =
               termList.orderAndReduce( getExpression(), resolver, ctx );

         // A null from orderAndReduce marks a contradictory component; the early return leaves
         // this disjunction exactly as it was.
         if( newTermList == null )
         {
            // component is 'false'
            return;
         }

         if( newTermList.size() == 0 )
         {
            // component is 'true'
            continue;
         }

         simpleList.add( newTermList );
      }

      // Pairwise scan: a component that implies another is the narrower one and is dropped,
      // keeping the wider. Equal term sets keep the earlier index.
      if( simpleList.size() > 1 )
      {
         // check for duplicates/implications
         boolean[] redundant = new boolean[simpleList.size()];
         for( int i = 0; i < simpleList.size(); ++i )
         {
            if( redundant[i] )
            {
               continue;
            }

            for( int j = i + 1; j < simpleList.size(); ++j )
            {
               if( redundant[j] )
               {
                  continue;
               }

               PredicateList list1 = simpleList.get( i );
               PredicateList list2 = simpleList.get( j );
               if( sameTerms( list1, list2 ) )
               {
                  redundant[j] = true;
                  continue;
               }

               if( implies( list1, list2, resolver, ctx ) )
               {
                  // Index i is dropped, so the scan stops comparing it and moves to the next i.
                  redundant[i] = true;
                  break;
               }

               if( implies( list2, list1, resolver, ctx ) )
               {
                  redundant[j] = true;
               }
            }
         }

         List<PredicateList> reducedList = new ArrayList<PredicateList>();
         for( int i = 0; i < simpleList.size(); ++i )
         {
            if( !redundant[i] )
            {
               reducedList.add( simpleList.get( i ) );
            }
         }

         simpleList = reducedList;
      }

      // Runs on the already reduced list. If the union of its intervals covers the whole line, the
      // disjunction is 'true' and ends up empty.
      if( checkIntervals( simpleList ) )
      {
         // disjunction is true
         simpleList.clear();
      }

      // The contents are replaced in place, so callers holding this instance see the simplified
      // components.
      clear();
      for( PredicateList termList : simpleList )
      {
         add( termList );
      }
   }

   /**
    * Sweep over intervals sorted by lower bound. Returns true only if they start unbounded below,
    * leave no gap, and end unbounded above. Example: (-inf,5) and [5,+inf) cover everything.
    */
   private boolean checkIntervals( List<PredicateList> simpleList )
   {
      List<Interval> intervals = new ArrayList<Interval>();
      for( PredicateList termList : simpleList )
      {
         collectIntervals( termList, intervals );
      }

      if( intervals.size() == 0 )
      {
         return false;
      }

      intervals.sort( new IntervalComparator() );

      Interval current = intervals.get( 0 );

      // The first sorted interval has the smallest lower bound; if even it is bounded, values
      // below it are not covered.
      if( current.getLower() != null )
      {
         return false;
      }

      for( int i = 1; i < intervals.size(); ++i )
      {
         Interval next = intervals.get( i );
         if( !overlaps( current, next ) )
         {
            return false;
         }

         // The merge keeps the earlier lower bound and the larger upper bound.
         current = intersect( current, next );
      }

      return current.getUpper() == null;
   }

   /**
    * Turns a component into a single interval, or adds nothing when it cannot be expressed as one.
    * A single NOT_EQUAL gives two half-open intervals.
    */
   private void collectIntervals( PredicateList termList, List<Interval> intervals )
   {
      // An empty component is 'true' but adds no interval, so it never makes checkIntervals
      // succeed on its own.
      if( termList.size() == 0 )
      {
         return;
      }

      if( termList.size() == 1 )
      {
         Constraint pred = termList.get( 0 );
         if( pred.getOperator() == ComparisonOperator.NOT_EQUAL )
         {
            ComparableRecord value = pred.getValue();
            // Only values whose isEmpty() is false are turned into intervals; an empty value
            // leaves the component out.
            if( value.isEmpty() )
            {
               return;
            }

            // x != v becomes (-inf, v) and (v, +inf), both exclusive at v.
            intervals.add( new Interval( null, false, value, false ) );
            intervals.add( new Interval( value, false, null, false ) );
            return;
         }
      }

      ComparableRecord lower = null;
      boolean lowerInclusive = false;
      ComparableRecord upper = null;
      boolean upperInclusive = false;
      for( Constraint pred : termList )
      {
         ComparisonOperator op = pred.getOperator();
         ComparableRecord value = pred.getValue();

         if( value.isEmpty() )
         {
            return;
         }

         if( op == ComparisonOperator.BIGGER || op == ComparisonOperator.BIGGER_EQUAL )
         {
            if( lower == null )
            {
               lower = value;
               lowerInclusive = op == ComparisonOperator.BIGGER_EQUAL;
            }
            else
            {
               // For lower bounds the larger value is tighter. At equal values, a strict > wins
               // over >=.
               int res = value.compareWith( lower );
               if( res > 0 )
               {
                  lower = value;
                  lowerInclusive = op == ComparisonOperator.BIGGER_EQUAL;
               }
               else if( res == 0 )
               {
                  lowerInclusive = lowerInclusive && op == ComparisonOperator.BIGGER_EQUAL;
               }
            }
         }
         else if( op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL )
         {
            if( upper == null )
            {
               upper = value;
               upperInclusive = op == ComparisonOperator.SMALLER_EQUAL;
            }
            else
            {
               // For upper bounds the smaller value is tighter. At equal values, a strict < wins
               // over <=.
               int res = value.compareWith( upper );
               if( res < 0 )
               {
                  upper = value;
                  upperInclusive = op == ComparisonOperator.SMALLER_EQUAL;
               }
               else if( res == 0 )
               {
                  upperInclusive = upperInclusive && op == ComparisonOperator.SMALLER_EQUAL;
               }
            }
         }
         else if( op == ComparisonOperator.EQUAL )
         {
            // EQUAL overwrites both bounds, whatever earlier terms set; a later range term can
            // still narrow them again.
            lower = value;
            lowerInclusive = true;
            upper = value;
            upperInclusive = true;
         }
         else
         {
            // Any other operator (IS, IS_NOT, NOT_EQUAL within a longer list) makes the component
            // non-interval, and it is skipped.
            return;
         }
      }

      // no empty intervals
      if( lower != null && upper != null )
      {
         int res = lower.compareWith( upper );
         if( res > 0 )
         {
            return;
         }

         // [v,v] is a single point. (v,v], [v,v) and (v,v) are empty and are skipped.
         if( res == 0 && ( !lowerInclusive || !upperInclusive ) )
         {
            return;
         }
      }

      intervals.add( new Interval( lower, lowerInclusive, upper, upperInclusive ) );
   }

   /**
    * Despite the name this merges the intervals: it keeps current's lower bound and takes the
    * larger upper bound. Callers only use it after overlaps() is true.
    */
   private Interval intersect( Interval current, Interval next )
   {
      ComparableRecord upper;
      boolean upperInclusive = false;
      if( current.getUpper() == null || next.getUpper() == null )
      {
         upper = null;
      }
      else
      {
         int res = current.getUpper().compareWith( next.getUpper() );
         if( res > 0 )
         {
            upper = current.getUpper();
            upperInclusive = current.isUpperInclusive();
         }
         else if( res < 0 )
         {
            upper = next.getUpper();
            upperInclusive = next.isUpperInclusive();
         }
         else
         {
            upper = current.getUpper();
            // At equal upper values the merge is inclusive if either side is.
            upperInclusive = current.isUpperInclusive() || next.isUpperInclusive();
         }
      }
      return new Interval( current.getLower(), current.isLowerInclusive(), upper, upperInclusive );
   }

   private boolean overlaps( Interval current, Interval next )
   {
      if( current.getUpper() == null || next.getLower() == null )
      {
         return true;
      }

      int res = current.getUpper().compareWith( next.getLower() );

      if( res == 0 )
      {
         // Touching bounds connect only if at least one includes the point: [..5] with (5..] does,
         // but (..5) with (5..) leaves 5 uncovered.
         return current.isUpperInclusive() || next.isLowerInclusive();
      }

      return res > 0;
   }

   /**
    * list1 implies list2 when conjoining them reduces to exactly list1's terms, i.e. list2 adds no
    * restriction.
    */
   private boolean implies( PredicateList list1, PredicateList list2, MetadataResolver resolver,
         QueryContext3 ctx ) throws Exception
   {
      Disjunction filter1 = new Disjunction( getExpression(), list1 );
      Disjunction filter2 = new Disjunction( getExpression(), list2 );

      Disjunction conjunction = filter1.conjoin( filter2, PropagationMode.ValuePropagation, resolver, ctx );

      if( conjunction == null || conjunction.size() != 1 )
      {
         return false;
      }

      return sameTerms( conjunction.get( 0 ), list1 );
   }

   /**
    * Compares terms as a multiset, ignoring order. Each term of list2 can match only once, so
    * {a,a} and {a,b} differ.
    */
   private boolean sameTerms( PredicateList list1, PredicateList list2 )
   {
      if( list1 == list2 )
      {
         return true;
      }

      if( list1.size() != list2.size() )
      {
         return false;
      }

      boolean[] flags = new boolean[list2.size()];

      for( Constraint pred1 : list1 )
      {
         boolean found = false;
         for( int i = 0; i < list2.size(); ++i )
         {
            if( flags[i] )
            {
               continue;
            }

            Constraint pred2 = list2.get( i );
            if( sameComparison( pred1, pred2 ) )
            {
               found = true;
               flags[i] = true;
               break;
            }
         }

         if( !found )
         {
            return false;
         }
      }

      return true;
   }

   private boolean sameComparison( Constraint pred1, Constraint pred2 )
   {
      if( pred1.getOperator() != pred2.getOperator() )
      {
         return false;
      }

      // Values are compared with compareWith, not equals.
      return pred1.getValue().compareWith( pred2.getValue() ) == 0;
   }

   private boolean isOnExpression( Constraint pred )
   {
      // Only a comparison whose value equals the expression itself, e.g. v >= v, counts as
      // trivial.
      if( !expression.equals( pred.getValue() ) )
      {
         return false;
      }

      switch( pred.getOperator() )
      {
      case EQUAL:
      case BIGGER_EQUAL:
      case BIGGER:
      case SMALLER_EQUAL:
      case SMALLER:
         return true;
      default:
         return false;
      }
   }

   private Disjunction propagateAll( PropagationMode delta, MetadataResolver resolver,
         QueryContext3 ctx ) throws Exception
   {
      // A null result means 'false'. An empty result means 'true'.
      Disjunction result = null;
      for( PredicateList list : this )
      {
         PredicateList propagatedList = list.filter( delta );
         if( propagatedList == null )
         {
            // part is 'false'
            return null;
         }

         if( delta == PropagationMode.ValuePropagation )
         {
            // In this mode a null from orderAndReduce drops the component instead of failing the
            // whole disjunction.
            propagatedList = propagatedList.orderAndReduce( getExpression(), resolver, ctx );
         }

         if( propagatedList != null )
         {
            if( result == null )
            {
               result = new Disjunction( getExpression() );
            }

            if( propagatedList.size() > 0 )
            {
               // not true
               result.add( propagatedList );
            }
         }

         // A result that is still empty at this point is reset to null, not kept as 'true'.
         if( propagatedList == null )
         {
            if( result != null && result.size() == 0 )
            {
               result = null;
            }
         }
      }

      return result;
   }

   public Disjunction disjoin( Disjunction filter, PropagationMode delta, MetadataResolver resolver,
         QueryContext3 ctx ) throws Exception
   {
      if( filter == null )
      {
         return propagateAll( delta, resolver, ctx );
      }

      Disjunction result = null;
      for( PredicateList list : this )
      {
         // Any component that filters to null makes the whole disjoin return null.
         PredicateList propagatedList = list.filter( delta );
         if( propagatedList == null )
         {
            // part is 'false'
            return null;
         }

         if( result == null )
         {
            result = new Disjunction( getExpression(), propagatedList );
         }
         else
         {
            result.add( propagatedList );
         }
      }

      for( PredicateList list : filter )
      {
         PredicateList propagatedList = list.filter( delta );
         if( propagatedList == null )
         {
            // part is 'false'
            return null;
         }

         if( result == null )
         {
            result = new Disjunction( getExpression(), propagatedList );
         }
         else
         {
            result.add( propagatedList );
         }
      }

      if( delta == PropagationMode.ValuePropagation )
      {
         if( result != null )
         {
            result.simplify( resolver, ctx );
         }
      }

      // Reached with null only if both sides have no components.
      Preconditions.check( result != null, "wrong disjunction" );
      return result;
   }

   public Disjunction conjoin( Disjunction filter, PropagationMode delta, MetadataResolver resolver,
         QueryContext3 ctx ) throws Exception
   {
      if( filter == null )
      {
         return propagateAll( delta, resolver, ctx );
      }

      Disjunction result = null;
      for( PredicateList list1 : this )
      {
         for( PredicateList list2 : filter )
         {
            // Filtered again for every pair, so list1's copy is recreated per list2. In the
            // both-present branch list2's terms are appended to that copy.
            PredicateList propagatedList1 = list1.filter( delta );
            PredicateList propagatedList2 = list2.filter( delta );
            PredicateList propagatedList;

            // A side that filters to null is ignored and the other side is used alone.
            if( propagatedList1 == null )
            {
               propagatedList = propagatedList2;
            }
            else
            {
               if( propagatedList2 == null )
               {
                  propagatedList = propagatedList1;
               }
               else
               {
                  propagatedList = propagatedList1;
                  for( Constraint pred : propagatedList2 )
                  {
                     propagatedList.add( pred );
                  }
               }
            }

            if( propagatedList != null )
            {
               if( delta == PropagationMode.ValuePropagation )
               {
                  ComparableRecord expression = getExpression();
                  ComparableRecord filterExpression = filter.getExpression();

                  // Lists over different expressions can't be combined unless one side is a
                  // wildcard; such a pair is dropped.
                  if( expression.compareLocked( filterExpression ) != 0
                        && !( expression instanceof WildcardRecord )
                        && !( filterExpression instanceof WildcardRecord ) )
                  {
                     propagatedList = null;
                  }
                  else
                  {
                     propagatedList = propagatedList.orderAndReduce( getExpression(), resolver,
                           ctx );
                  }
               }

               if( propagatedList != null )
               {
                  if( result == null )
                  {
                     result = new Disjunction( getExpression() );
                  }

                  if( propagatedList.size() > 0 )
                  {
                     // not true
                     result.add( propagatedList );
                  }
               }
            }

            if( propagatedList == null )
            {
               if( result != null && result.size() == 0 )
               {
                  // one component is 'false'
                  result = null;
               }
            }
         }
      }

      return result;
   }

   /**
    * Remove trivial comparison with the expression and test if the rest is OK.
    *
    * <p>
    * Examples: v, v > t, v < t, v >= t , v<= t
    * </p>
    *
    * @return null if there are no non-trivial comparisons left
    */
   public Disjunction stripTrivial( PropagationMode delta )
   {
      Disjunction result = null;
      for( PredicateList list : this )
      {
         PredicateList newList = null;
         for( Constraint pred : list )
         {
            if( !isOnExpression( pred ) )
            {
               if( newList == null )
               {
                  newList = new PredicateList();
               }
               newList.add( pred );
            }
         }

         if( newList == null )
         {
            return null;
         }

         if( newList.filter( delta ) == null )
         {
            return null;
         }

         if( result == null )
         {
            result = new Disjunction( getExpression(), newList );
         }
         else
         {
            result.add( newList );
         }
      }

      return result;
   }

   /**
    * @return null if not split or if not possible to apply TimeSpanSlicing
    */
   public List<Disjunction> splitOn( QueryContext3 ctx ) throws Exception
   {
      // Only a single AND of exactly two terms is split, which in practice is a range with two
      // bounds.
      if( size() != 1 ) // only for AND
      {
         return null;
      }

      PredicateList list = get( 0 );
      if( list.size() != 2 )
      {
         return null;
      }

      // A column of no table has no slicing mode.
      if( getExpression().getExpression().getTable() == null )
      {
         return null;
      }

      Expression tableName = getExpression().getExpression().getTable();

      TimeSpanSlicingMode timeSpanMode = ctx.getPushdown().getMapping( tableName );

      if( timeSpanMode == null )
      {
         return null;
      }

      return SlicerFactory.forType( getExpression().getDataType() ).split( this, timeSpanMode, ctx );
   }

   public String toExpressionString() throws Exception
   {
      Condition condition = null;
      Condition outerCondition = null;
      for( PredicateList list : this )
      {
         Condition innerCondition = null;
         for( Constraint pred : list )
         {
            Expression2 columnValue = pred.getValueExpression();
            // One term with no value expression abandons the whole condition, and the method
            // returns null.
            if( columnValue == null )
            {
               condition = null;
               break;
            }

            ComparisonOperator op = pred.getOperator();
            ComparableRecord expression = getExpression();
            // Lower bounds are rendered against self(), upper bounds against current().
            if( op == ComparisonOperator.BIGGER || op == ComparisonOperator.BIGGER_EQUAL )
            {
               expression = expression.self();
            }
            else if( op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL )
            {
               expression = expression.current();
            }

            Expression2 columnLabel = expression.getExpression().getExpression();
            condition = new ComparisonPredicate( columnLabel, op, columnValue );
            if( innerCondition == null )
            {
               innerCondition = condition;
            }
            else
            {
               condition = new LogicalCondition( innerCondition, BoolOp.And, condition );
               innerCondition = condition;
            }
         }

         if( condition == null )
         {
            break;
         }

         if( outerCondition == null )
         {
            outerCondition = condition;
         }
         else
         {
            condition = new LogicalCondition( outerCondition, BoolOp.Or, condition );
            outerCondition = condition;
         }
      }

      if( condition == null )
      {
         return null;
      }

      return Database.getInstance().buildConditionSql( condition );
   }

   /**
    * True also for an empty disjunction, matching how simplify clears a tautology.
    */
   public boolean isTrue()
   {
      for( PredicateList list : this )
      {
         if( list.size() > 0 )
         {
            // found non tautologic logic
            return false;
         }
      }

      return true;
   }

   /**
    * De Morgan: each component, an AND, becomes an OR of negated terms, and those ORs are then
    * ANDed together. Example: NOT(a>1 AND a<5) gives a<=1 OR a>=5.
    */
   public Disjunction negate( PropagationMode delta, MetadataResolver resolver, QueryContext3 ctx )
         throws Exception
   {
      Disjunction cummulatedFilter = null;

      for( PredicateList list : this )
      {
         PredicateList propagatedList = list.filter( delta );

         if( propagatedList == null )
         {
            return null;
         }

         Disjunction cummulatedList = null;

         for( Constraint predicate : propagatedList )
         {
            Disjunction currentFilter = null;

            ComparableRecord value = predicate.getValue();
            ComparisonOperator op = predicate.getOperator();

            switch( op )
            {
            case EQUAL:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.NOT_EQUAL, delta ) );
               break;
            case BIGGER_EQUAL:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.SMALLER, delta ) );
               break;
            case BIGGER:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.SMALLER_EQUAL, delta ) );
               break;
            case SMALLER_EQUAL:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.BIGGER, delta ) );
               break;
            case SMALLER:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.BIGGER_EQUAL, delta ) );
               break;
            case IS:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.IS_NOT, delta ) );
               break;
            case IS_NOT:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.IS, delta ) );
               break;
            case NOT_EQUAL:
               currentFilter = new Disjunction( getExpression(),
                     makeTerm( value, ComparisonOperator.EQUAL, delta ) );
               break;
            default:
               // unhandled negation
               return null;
            }

            if( currentFilter == null )
            {
               // negation failed
               return null;
            }

            if( cummulatedList == null )
            {
               cummulatedList = currentFilter;
            }
            else
            {
               cummulatedList = cummulatedList.disjoin( currentFilter, delta, resolver, ctx );
            }

            if( cummulatedList == null )
            {
               return null;
            }
         }

         // An empty component is 'true'. Its negation 'false' can't be built here, so the method
         // returns null.
         if( cummulatedList == null )
         {
            // expected at least one predicate
            return null;
         }

         if( cummulatedFilter == null )
         {
            cummulatedFilter = cummulatedList;
         }
         else
         {
            cummulatedFilter = cummulatedFilter.conjoin( cummulatedList, delta, resolver, ctx );
         }

         if( cummulatedFilter == null )
         {
            return null;
         }
      }

      return cummulatedFilter;
   }

   private PredicateList makeTerm( ComparableRecord value, ComparisonOperator op, PropagationMode delta )
   {
      PredicateList list = new PredicateList();
      list.add( new Constraint( value, op, delta ) );
      return list;
   }
}
