package LorbeVel;

public class AverageFunction extends BuiltinFunction {
   public AverageFunction(boolean isAggregate) {
      // The argument count of -99 is passed as given. evaluate returns the mean of the arguments
      // as a double.
      super("AVG", -99, isAggregate);
   }

   @Override
   public Object evaluate(AbstractContext c, Object[] args) throws Exception {
      if (args != null && args.length > 0) {
         double sum = 0.0;
         for (Object arg : args) {
            sum += FormatUtil.toDouble(arg, 0.0);
         }
         return sum / args.length;
      } else {
         // An empty call yields the Integer 0, not a Double.
         return 0;
      }
   }
}
