package LorbeVel;

/**
 * Evaluates the expression given as the first argument, binding the remaining
 * arguments as its parameters. A malformed expression is reported with the
 * parser position marked below the source.
 */
public class ExpressionFunction implements Formatter {

    @Override
    public String format(String[] argsHint, String[] args) throws ConnectorException {

        // At least the expression is required; the binding parameters are optional.
        if (args.length < 1)
            throw new ConnectorException(TextUtil.getSourceName(this), "You must set one parameter.");

        String source = args[0];

        // an empty expression is returned unchanged
        if (TextUtil.isEmpty(source))
            return source;

        try {
            // args.length is at least 1 here, so the binding array may be empty but is never
            // negative in size.
            String[] binding = new String[args.length - 1];
            if (args.length > 1)
                System.arraycopy(args, 1, binding, 0, args.length - 1);

            return ExpressionParser.text(ExpressionParser.parse(source, 1).evaluate(binding));
        } catch (ParseError ex) {
            String errorMessage = "Invalid expression syntax.";
            
            // The position counts from 1: position p gets p-1 spaces before the caret, so the
            // caret sits under column p. Position 0 adds no marker.
            if (ex.getPosition() > 0) {
            	
            	// mark the reported error position below the source
            	
            	errorMessage += TextUtil.LINE_SEPARATOR + source + TextUtil.LINE_SEPARATOR;
            	
            	for (int s = 0; s < ex.getPosition() - 1; s++)
            		errorMessage += " ";
            	
            	errorMessage += "^";
            }
            
            // Parse errors become an EvaluationException; other exceptions pass through unchanged.
            throw new EvaluationException(errorMessage);
        }
    }
}
