package LorbeVel;

/**
 * Builds a four-character code: the first character kept as is, then up to three digits for the
 * following letters, padded with '0'. Example: "Robert" gives R, skips O, R=6, B=1, giving "R61"
 * and then "R610".
 */
public class Soundex
    extends AbstractFunction
{
    public Soundex()
    {
        super("SOUNDEX", 12, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception
    {
        if (!checkArgsAndNulls(args, true)) {
            return null;
        }

        // An empty string returns "0000" here, before charAt(0) below can fail on it.
        if (args[0] instanceof String && ((String)args[0]).length() == 0) {
            return "0000";
        }

        String target = ArgUtil.asString(args[0], (String)null).toUpperCase();
        String result = "" + target.charAt(0);
        // Stops once three digits follow the first character. Vowels, H, W, Y and any other
        // character add nothing, and repeated codes are not merged.
        for (int i = 1; i < target.length() && result.length() < 4; ++i) {
            switch (target.charAt(i)) {
            case 'B':
            case 'F':
            case 'P':
            case 'V': {
                result += '1';
                break;
                }

            case 'C':
            case 'G':
            case 'J':
            case 'K':
            case 'Q':
            case 'S':
            case 'X':
            case 'Z': {
                result += '2';
                break;
                }

            case 'D':
            case 'T': {
                // Appending the int 3 to a String adds the digit character '3', the same as the
                // char literals above.
                result += 3;
                break;
                }

            case 'L': {
                result += 4;
                break;
                }

            case 'M':
            case 'N': {
                result += 5;
                break;
                }

            case 'R': {
                result += 6;
                break;
                }

            default: {
                break;
                }
            }
        }
        while (result.length() < 4) {
        	result += '0';
        }

        return result;
    }
}
