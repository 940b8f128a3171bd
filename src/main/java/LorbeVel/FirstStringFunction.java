package LorbeVel;

/**
 * Returns the first argument.
 */
public class FirstStringFunction extends FunctionBase
                                 implements Formatter {

        /**
         * @param args	The arguments.
         * @return	The first argument, or an empty string if there is none
         */
        @Override
        public String evaluate (String[] args)
                        throws ODataException {

                // A null or empty argument list gives an empty string, never null.
                if (args != null && args.length > 0) return args[0];
                return "";
        }
}
