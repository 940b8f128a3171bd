package LorbeVel;

public class SubstringFunction extends FunctionBase implements Formatter
{
  public SubstringFunction()
  {
  }

  /**
   * Read the first, second and third parameter.
   * The first parameter is the string, the second the start offset
   * and the third is the number of characters.
   */
  public String evaluate(String args[]) throws ODataException
  {
    if (args == null || args.length != 3)
      throw FunctionErrors.create(FormatUtil.nameOf(this),
                                      "You must set three parameters.");

    // FIRST PARAMETER = STRING
    if (args[0] == null) {

      // IF FIRST PARAMATER IS NULL, RETURNS
      return null;
    }

    String str = args[0];

    // SECOND PARAMETER = START
    int start = -1;
    try {
      // The start position is 1-based; a value that is missing or cannot be parsed becomes -1 and
      // is then treated as 0.
      start = Integer.parseInt(args[1]) - 1;
    } catch (Exception e) {
      // DO NOTHING
    }
    if (start < 0) start = 0;
    // For example, "abc" with start 4 returns "" before the length is even read.
    if (start >= str.length()) {

      // IF START IS GRATER THAN STR.LENGTH, RETURNS EMPTY STRING
      return "";
    }

    // THIRD PARAMETER = LENGTH
    int length = -1;
    try {
      // A length that cannot be parsed stays at -1 and is rejected, while 0 is allowed and returns
      // "".
      length = Integer.parseInt(args[2]);
    } catch (Exception e) {
      // DO NOTHING
    }
    if (length < 0) {
      throw FunctionErrors.create(FormatUtil.nameOf(this),
                                      "You must specify a positive number for the length.");
    }

    // RETURN SUBSTRING
    else
    {
        int end = start + length;
        // The end is capped at the string length, so "abc", 2, 10 gives "bc".
        if (end > str.length()) end = str.length();
        return str.substring(start, end);
    }
  }
}
