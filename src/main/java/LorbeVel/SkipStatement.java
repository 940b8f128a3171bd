package LorbeVel;

/**
 * Statement that reads tokens until the lexer reports it is open and does nothing when run.
 */
final class SkipStatement extends Node {
	public SkipStatement(ConnectionWrapper3 lexer, BaseSqlTransformer cxt) throws Exception {
		super(cxt);
		
		while (!lexer.isOpen()) {
			lexer.getFirstItem();
		}
	}
	
	/**
	 * Used by clone only.
	 */
	private SkipStatement() {
		super(null);
	}
	
	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
	}

	@Override
	public Object clone() {
		SkipStatement stmt = new SkipStatement();
		stmt.copyFrom(this);
		return stmt;
	}

	@Override
	protected void copyFrom(Node from) {
		super.copyFrom(from);
	}
}
