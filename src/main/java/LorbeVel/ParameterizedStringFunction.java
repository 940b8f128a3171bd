package LorbeVel;

/**
 * <p>Formats the first parameter with one or two further parameters.</p>
 */
public class ParameterizedStringFunction extends FunctionBase implements Formatter {

	private static final PlaceholderFormatter FORMATTER = new PlaceholderFormatter();
	
	@Override
	public String evaluate(String[] params) throws ODataException {
		// Only two or three parameters are accepted: the template followed by one or two values.
		if (params.length < 2) {
			throw FunctionErrors.create(StringUtils.nameOf(this), "You must set at least two parameters.", new Object[0]);
		}
		else if (params.length > 3) {
			throw FunctionErrors.create(StringUtils.nameOf(this), "You can set at most three parameters.", new Object[0]);
		}
		if (params.length == 2) {
			return FORMATTER.formatValue(params[0], new String[] {params[1]});
		} else {
			return FORMATTER.formatValue(params[0], new String[] {params[1], params[2]});
		}
	}

}
