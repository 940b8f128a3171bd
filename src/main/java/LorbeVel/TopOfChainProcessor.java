package LorbeVel;

public class TopOfChainProcessor extends AbstractMetadata {
	public TopOfChainProcessor(SchemaAccess files, Connection3 evaluator) {
		super(files, evaluator);
	}
	
	@Override
	public ResultSet2 execute(ResultHandle result, ParamList sub, int style) throws Exception {
		// Sets ExecutedFromTopOfChain only when the handle and its attribute map exist; execution
		// proceeds either way.
		if (result != null && result.getAttributes() != null)
			result.getAttributes().put("ExecutedFromTopOfChain", true);
		return super.execute(result, sub, style);
	}
}
