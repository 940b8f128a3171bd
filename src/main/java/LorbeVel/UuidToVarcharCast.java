package LorbeVel;

class UuidToVarcharCast implements ValueFunction {

	private ConverterRegistry uuidExpression;
	
	public UuidToVarcharCast(ConverterRegistry uuidExpression) {
    this.uuidExpression = uuidExpression;
	}

	@Override
	public Object evaluate(Object value, Context2 context) throws Exception {

		// Null passes through; conversion errors are rethrown under the UUID2VarcharCast name.
		if (value == null) {
			return null;
		}
		try {
			// The result is always upper case.
			return uuidExpression.convert(value).toUpperCase();
		}
		catch(Exception e) {
			throw new ODataException("UUID2VarcharCast", e.getMessage());
		}

	}

}
