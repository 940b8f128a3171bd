package LorbeVel;

public class CoalesceFunction extends FunctionBase implements Formatter {
   /**
    * Returns the first argument unless it is null or empty; exactly two arguments are required.
    */
   public String evaluate(String[] args) throws ODataException {
      if (args.length != 2) {
         throw ErrorFactory.create("isnull", "Two parameters are required.", new Object[0]);
      } else {
         return args[0] != null && args[0].length() > 0 ? args[0] : args[1];
      }
   }
}
