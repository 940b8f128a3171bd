package LorbeVel;

/**
 * Declared as an aggregate with no evaluation of its own; isWindowed is false unless the second
 * constructor sets it.
 */
public class OptionalFunction extends AbstractFunction
{
   private boolean isWindowed;

   public OptionalFunction(String name, int ntype, int arg_count, int hint)
   {
      this(name, ntype, arg_count, hint, false);
   }

   public OptionalFunction(String name, int ntype, int arg_count, int hint, boolean isWindowed)
   {
      super(name, ntype, arg_count, hint);
      this.isWindowed = isWindowed;
   }


   /**
    * Not supported.
    */
   public Object evaluate(AbstractContext context, Object[] args)
      throws Exception
   {
      // Always returns null, whatever the arguments are.
      return null;
   }

   public boolean isAggregate() 
   { 
      return true; 
   }

   public boolean isWindowed()
   {
      return isWindowed;
   }
    
}
