package LorbeVel;

/**
 * Attribute formatter that formats the value as a string.
 */
public class StringFunction3 extends AttributeFormatter2 implements Formatter
{
   /**
    * Formats an attribute value.
    *
    * @exception ODataException  if the attribute value cannot be formatted
    */
   public String formatValue(String prefix, String args[]) throws ODataException
   {
      // Only the prefix is formatted; args is ignored.
      return FormatUtil.formatString(prefix);
   }
}
