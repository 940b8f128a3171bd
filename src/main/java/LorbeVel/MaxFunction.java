package LorbeVel;

/**
 * The MAX function; returns its first argument.
 */
class MaxFunction extends BuiltinFunction {

        /**
         * Constructor.
         * @param unused Flag passed to the base function.
         */
        public MaxFunction (boolean unused) {
                // -99 is passed to the base function as it stands; evaluation never compares the
                // arguments.
                super("MAX", -99, unused);
        }

        /**
         * Returns the first argument.
         * @param 	c	The context.
         * @param 	args 	The function arguments.
         * @throws 	Exception on error.
         * @return 	The first argument, or null if there is none.
         */
        @Override
        public Object evaluate (AbstractContext c, Object[] args)
                        throws Exception {

                // Null or empty argument lists give null; otherwise only the first argument is
                // returned, with no comparison.
                if (args == null || args.length <= 0) return null;
                return args[0];
        }
}
