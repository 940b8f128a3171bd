package LorbeVel;

public class Gs128CheckDigit extends BaseFormatter implements Formatter
{
    @Override
    public String formatValue(String s, String[] params) throws ConnectorException
    {
        // Null or empty input yields an empty string rather than a digit.
        if (StringUtils.isNullOrEmpty(s))
            return("");

        int checksumMethod = 0;
        if (params != null && params.length > 0)
        {
            if (StringUtils.equalsIgnoreCase("GS1-128", params[0]))
                checksumMethod = 0;
            else
                throw new ConnectorException("checksum", "Unknown checksum type: " + params[0] + ".");
        }

        int sum = 0;
        if (checksumMethod == 0)
        {
            // Digits at odd positions counted from the right, starting with the last character,
            // get weight 3; non-digits count as zero.
            for (int n = s.length() - 1; n >= 0; n = n - 2)
                sum = sum + StringUtils.toInt(s.substring(n, n + 1), 0);

            sum = sum * 3;
            for (int n = s.length() - 2; n >= 0; n = n - 2)
                sum = sum + StringUtils.toInt(s.substring(n, n + 1), 0);

            // For "12345" the weighted sum is (5+3+1)*3 + (4+2) = 33, so 10 - 3 = 7; a sum ending
            // in 0 gives 10, which the final modulo turns into 0.
            sum = 10 - (sum % 10);
        }

        return(StringUtils.intToString(sum % 10));
    }
}
