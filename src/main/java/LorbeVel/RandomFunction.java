package LorbeVel;

public class RandomFunction extends FunctionBase implements Formatter {
   @Override
   public String evaluate(String[] args) throws ODataException {
      // With no arguments the result is unseeded; otherwise the first argument must parse as an
      // int seed and further arguments are ignored.
      if (args.length == 0) {
         return "" + NumberUtils.randomDouble();
      } else {
         int[] tmpInt = new int[1];
         if (!NumberUtils.tryParseInt(args[0], tmpInt)) {
            // Expected to throw; if it ever returned, the seed would stay 0.
            NumberUtils.throwCastToInt("RAND", args[0]);
         }

         return "" + NumberUtils.randomFromSeed(tmpInt[0]);
      }
   }
}
