package LorbeVel;

/**
 * Driver factory with double-quote quoting, merge support and no sequences.
 */
class QuotedStringType extends JdbcDriverFactory {
	
	private BaseSqlTransformer context;
	
	public QuotedStringType(String className) {
		super.setClassName(className);
	}
	
	@Override
	public boolean supportsNullableColumns(){
		return true;
	}
	
	@Override
	public boolean supportsSequences(){
		return false;
	}
	
	@Override
	public boolean supportsMerge(){
		return true;
	}
	
	@Override
	public String getQuoteFormat(){
		return "\"%s\"";
	}
	
	/**
	 * The first and last characters of the format are the escape delimiters, so the format must
	 * contain at least one character.
	 */
	@Override
	public String formatQuoted(String value){
		String format = getQuoteFormat();
		String escaped = StringEscaper.escape(value, format.charAt(0)+"", format.charAt(format.length()-1)+"");
		return String.format(format, escaped);
	}
	
	@Override
	public BaseSqlTransformer getDialect(){
		// The dialect is built lazily once and reused afterwards.
		if(context == null){
			SqlDdlBuilder ddl = new SqlDdlBuilder();
			ddl.setQuoter(this.getDriverInfo());
			this.context = ddl;
		}
		return context;
	}
	
	@Override
	public String getDefaultClassName(){
		return getDriverClassName();
	}
	
	@Override
	public JdbcDriverFactory createInstance(){
		return new QuotedStringType(getDriverClassName());
	}
}
