package LorbeVel;

public class SingleStringFunction extends FunctionBase implements Formatter {
   private static final EncodedTextFormatter encoder = new EncodedTextFormatter();

   @Override
   public String evaluate(String[] args) throws ConnectorException {
      // Exactly one argument is required; more or fewer throws.
      if(args.length != 1) {
         throw FunctionErrors.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);
      } else {
         return encoder.formatValue(args[0], new String[0]);
      }
   }
}
