package LorbeVel;

import java.util.HashMap;
import java.util.Vector;

/**
 * Parses "param:op1,op2;param2" into operators per parameter name.
 */
class FilterParamParser {

	private HashMap<String, String[]> operatorsByParam = new HashMap<String, String[]>();

	FilterParamParser(String param) throws ConnectorException {
		String[] params = param.split(";");
		for (int n = 0; n < params.length; n++) {
			String[] matches = params[n].split(":");
			// A name with no operators, or an empty list after the colon, defaults to "=".
			String[] ops = matches.length == 1 || matches.length == 2 && TextUtil.isEmpty(matches[1]) ?
					new String[] { "=" } : matches[1].split(",");

			// A parameter name may appear only once.
			if (operatorsByParam.containsKey(matches[0])) {
				throw new ConnectorException("HttpadoUtils", "other:filter must contain a single instance of a query parameter name. If multiple operations map to that name, separate them by commas. e.g other:filter=\"param:<,<=\"");
			}
			operatorsByParam.put(matches[0], ops);
		}
	}

	/**
	 * Returns every parameter that lists op, compared case-insensitively. The order follows
	 * HashMap iteration.
	 */
	public Vector<String> findParamsFor(String op) {
		Vector<String> params = new Vector<String>();

		for (String param : operatorsByParam.keySet()) {
			String[] ops = operatorsByParam.get(param);
			for (String op2 : ops) {
				if (op2.equalsIgnoreCase(op)) {
					params.add(param);
				}
			}
		}

		return params;
	}

}
