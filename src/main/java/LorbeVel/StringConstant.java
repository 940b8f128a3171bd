package LorbeVel;

/**
 * Constant string node that returns its value regardless of the symbols given.
 */
class StringConstant extends ExpressionParser {

    public StringConstant(int pIndex, String pValue, int pEnd) {
        super(pEnd);
        index = pIndex;
        value = pValue;
    }

    @Override
    protected Object evaluate(String symbols[])
            throws ParseError {
        return value;
    }

    @Override
    public int getIndex() {
        return index;
    }

    private String value;
    int index;
}
