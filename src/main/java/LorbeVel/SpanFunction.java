/*
 * Wraps a value in an HTML span whose style is the first parameter, escaping both. With no
 * parameter it throws.
 */
package LorbeVel;

public class SpanFunction extends AttributeFormatter2 implements Formatter {

	@Override
	public String formatValue(String inputValue, String[] parameters) throws ODataException {
		if (parameters.length < 1) {
			throw new ODataException(StringUtils.getClassName(this), "You must set one parameter.");
		}
		return "<span style=\"" + StringUtils.escapeHtml(parameters[0]) + "\">" + StringUtils.escapeHtml(inputValue) + "</span>";
	}

}
