package LorbeVel;

public class NativeExecuteStatement extends Node {
	private String nativeText;

	public NativeExecuteStatement (BaseSqlTransformer context) {
	    super (context);
    }
	
	public NativeExecuteStatement (Tokenizer tokenizer , BaseSqlTransformer context) throws Exception {
        super (context);

		tokenizer.expect("NativeExecute");
		
		// The statement text is read raw so that native syntax is kept as written instead of being
		// tokenized.
		Token token = tokenizer.readRaw();

		if (token.isEof())
			throw Messages2.error("Expected a native statement after 'NativeExecute', but statement ended prematurely.");
		else
			this.nativeText = token.text;

		token = tokenizer.next();

		// After the native text, only the end of input or a terminator may follow.
		if (!tokenizer.atEnd() && !token.equals(Token.TERMINATOR))
			throw Messages2.error("Unexpected token encountered: [{0}].", token.text);
	}
	
	public String getNativeText() {
		return nativeText;
	}

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception {

    }

	@Override
	public Object clone() {
        // The context-only constructor skips parsing. copyFrom then fills in the state.
        NativeExecuteStatement ns = new NativeExecuteStatement(null);
		ns.copyFrom(this);
		return ns;
	}

	@Override
	protected void copyFrom(AbstractDatabaseCatalog s) {
		super.copyFrom(s);
		nativeText = ((NativeExecuteStatement) s).getNativeText();
	}
}
