package LorbeVel;

public class JsonExtractFunction extends AbstractFunction {
	
    public JsonExtractFunction() {
        // Takes exactly two arguments: the JSON and the path expression.
        super("JSON_EXTRACT", 12, 2, 2); 
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] argumentValues) throws Exception {
        checkArgs(argumentValues);
        try {
	        JsonPath jsonpath;
	        // Accepts a JsonSource or a JSON string; null JSON yields null.
	        if (argumentValues[0] instanceof JsonSource) {
	            jsonpath = JsonPath.fromSource((JsonSource)argumentValues[0]);
	        } else {
	            if (argumentValues[0] == null) {
	                return null;
	            } else {
	                String v = (String)argumentValues[0];
	                jsonpath = JsonPath.parse(v);
	            }
	        }
	        
	        String expression = (String)argumentValues[1];
	        return jsonpath.extract(expression);
        } catch (Exception ex) {
        	if (context.openSource() != null) {
        		if (context.openSource().getLogger() != null) {
        			context.openSource().getLogger().log(3, 
        					 LogCategory.FUNCTIONS, 
        					 "{0}: {1}", 
        					 "JSON_EXTRACT",
        					 ErrorFormat.describe(ex));
        		}
        	}
        	return null;
        }
    }
}
