package LorbeVel;

/**
 * Statement with a name and a definition name.
 */
public class NamedDefinition extends Node {

	private String definitionName;

	public NamedDefinition(Tokenizer tokenizer, BaseSqlTransformer context)
			throws Exception {
		super(context);
		tokenizer.getFirstItem();
		// The name is the token read by getLastItem after the first one is taken. The definition
		// name is the token taken after that.
		name = tokenizer.getLastItem().text;
		schema = Expression.builder(name).build();
		this.definitionName = tokenizer.getFirstItem().text;
		TokenParser.parseRemainder(this, tokenizer);
	}
	/**
	 * Only clone uses this, and copyFrom fills the fields.
	 */
	private NamedDefinition(BaseSqlTransformer context) {
		super(context);
	}
	public String getDefinitionName() {
		return definitionName;
	}
	@Override
	public Object clone() {
		NamedDefinition rval = new NamedDefinition(null);
		rval.copyFrom(this);
		return rval;
	}

	@Override
	protected void copyFrom(AbstractDatabaseCatalog rhs) {
		super.copyFrom(rhs);
		NamedDefinition src = (NamedDefinition) rhs;
		definitionName = src.definitionName;
	}

	/**
	 * Has no action of its own when executed.
	 */
	@Override
	public void execute(NodeVisitor2 delegate) throws Exception {
	}
}
