package LorbeVel;

public class AverageFunction extends BuiltinFunction {
   public AverageFunction(boolean isAggregate) {
      // The argument count of -99 is passed as given. evaluate returns only the first argument as
      // a double.
      super("AVG", -99, isAggregate);
   }

   @Override
   public Object evaluate(AbstractContext c, Object[] args) throws Exception {
      if (args != null && args.length > 0) {
         return FormatUtil.toDouble(args[0], 0.0);
      } else {
         // An empty call yields the Integer 0, not a Double.
         return 0;
      }
   }
}
