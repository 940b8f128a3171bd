package LorbeVel;

import java.nio.charset.Charset;

public class TextDecodeFunction extends AbstractFunction {
   public TextDecodeFunction() {
      // Takes exactly two arguments, the bytes and the charset name.
      super("TEXT_DECODE", 12, 2, 2);
   }

   @Override
   public Object evaluate(AbstractContext context, Object[] args) throws Exception {
      this.checkArgs(args);
      // If either argument is null, the result is the integer 0, not a null or an empty string.
      if (!this.isNullValue(args[0]) && !this.isNullValue(args[1])) {
         if (!(args[0] instanceof byte[])) {
            throw ErrorFactory2.createException((new DataSourceException.Builder()).setCode(327684).setMessage("TEXT_DECODE requires a binary array as the first input.").build());
         } else if (!(args[1] instanceof String)) {
            throw ErrorFactory2.createException((new DataSourceException.Builder()).setCode(327684).setMessage("TEXT_DECODE requires a Charset name as the second input.").build());
         } else {
            // An unknown or invalid charset name throws the Charset exception itself, not code
            // 327684.
            Charset charset = Charset.forName((String)args[1]);
            return new String((byte[])args[0], charset);
         }
      } else {
         return 0;
      }
   }
}
