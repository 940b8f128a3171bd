package LorbeVel;

import java.math.BigDecimal;

public class BigDecimalAddFunction extends AttributeFormatter2 implements Formatter
{
    public BigDecimalAddFunction()
    {

    }

    @Override
    public String formatValue(String attributeValue, String[] parameters) throws XapiException
    {
        // A value that can't be parsed counts as 0; the increment defaults to 1, so "5" with no
        // parameters becomes "6".
        BigDecimal decimal = Decimals.parse(attributeValue, BigDecimal.ZERO);
        BigDecimal addValue = BigDecimal.ONE;
        if (parameters != null && parameters.length > 0)
        {
            addValue = Decimals.parse(parameters[0], addValue);
        }

        return Decimals.format(decimal.add(addValue));
    }
}
