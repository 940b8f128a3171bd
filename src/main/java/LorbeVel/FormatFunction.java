package LorbeVel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implementation of the 'FORMAT(&lt;value&gt;, &lt;format&gt;)'-function.
 * The function formats the provided 'value' according to the specified 'format',
 * which will be recognized by the DecimalFormat class. This function can format
 * the following information:
 * <pre>
 *    2345.6789       '#,##0.00'
 *    2345.6789       '00000.00'
 *    2345.6789       '000009.0'
 *    37.112233445566 '#.###E+00'
 * </pre>
 *
 */
public class FormatFunction extends FunctionBase {
  
  /** constructor */
  public FormatFunction() {
    // Accepts 2 or 3 arguments: value, optional source pattern, and target format.
    super("FORMAT", 12, 2, 3);
  }


  /** {@inheritDoc} */
  @Override
  public Object evaluate(AbstractContext context, Object[] params) throws Exception{
    // perform parameter checks:
    checkArgs(params);

    // retrieve the first parameter: if NULL, return NULL (regardless of 2nd parameter):
    Object vParam = params[0];
    if(isNullValue(vParam)){
      return null;
    }
    
    Object returnValue = null;

    // parse optional 'fromFormat' and required 'format':
    String fromFormat = null, format = null;
    if (params.length > 2) { //<- 3 parameters: value + fromFormat + format:
      // retrieve
      fromFormat = ArgUtil.asString(params[1], (String)null);
      format = ArgUtil.asString(params[2], (String)null);
    }
    else { //<- 2 parameters: value + format:
      // retrieve
      format = ArgUtil.asString(params[1], (String)null);
    }
    
    // check on string-param: may be a date/time value:
    boolean processed = false;
    // A string is tried first as a date/time. If parsing fails it falls through to number
    // formatting, so a numeric string still gets formatted.
    if(vParam instanceof String){
      try{
        // parse it:
        DateTimeValue value = (fromFormat != null) ?
            DateTimeValue.parseWithPattern((String)vParam, fromFormat) :
            DateTimeValue.parse((String)vParam);

        // set the return value:
        returnValue = value.format(format);
        processed = true;
      }catch(Exception e){
        // ignore: may be another datatype
      }
    }
    else if(vParam instanceof DateTimeValue){
      // set the return value:
      returnValue = ((DateTimeValue)vParam).format(format);
      processed = true;
    }
    else if(vParam instanceof TimeValue){
      // set the return value:
      returnValue = ((TimeValue)vParam).format(format);
      processed = true;
    }

    if(!processed){
      // check on empty format:
      if(format == null){
        // With no format, a value that is not a date/time is returned unchanged.
        returnValue = vParam;
      }
      else{
        // number formatting: convert to string:
        String sParam = vParam.toString();
        
        // the conversion is done by first interpreting the string as a 'decimal'
        // or 'number', and then executing the formatted output with that value:
        Number origValue = null;
        try{
          // try a decimal conversion:
          NumberFormat f = NumberFormat.getNumberInstance(Locale.ROOT);
          // Parsing uses the root locale, so '.' is the decimal character regardless of the
          // platform locale.
          origValue = f.parse(sParam);
            
          // check the desired format to see if its scientific:
          if(ScientificFormat.isScientific(format)){
            // perform the format:
            returnValue = new ScientificFormat(format).format4(origValue);
          }
          else{
            // perform the format:
            returnValue = new DecimalFormat(format).format(origValue);
          }
        }
        catch(Exception e){
          // conversion to number failed: return original value:
          returnValue = vParam;
        }
      }
    }

    // return result:
    return returnValue;
  }
  
  
  static class ScientificFormat {
    
    private final String pattern;

    public ScientificFormat(String pattern){
      this.pattern = pattern;
    }
    
    public static boolean isScientific(String pattern ){
      // Checked with index > 0, so an 'E+' or 'e' at position 0 does not count as scientific.
      return (pattern != null && (pattern.indexOf("E+")>0 || pattern.indexOf("e")>0 ));
    }
    
    /**
     * DecimalFormat does not take a lowercase 'e' or 'E+', so the pattern is normalized to 'E'
     * first. Case and a forced '+' sign are applied afterwards. Example: '#.###E+00' on
     * 37.112233445566 gives "37.112E+00".
     */
    public String format4(Number value) throws Exception{
      boolean isLowercase = pattern.indexOf('e') > 0;
      boolean alwaysWriteExponentSign = pattern.indexOf("E+") > 0 || pattern.indexOf("e+") > 0;
      // Replacing e before E+ turns a lowercase 'e+' into a plain 'E' as well.
      String patWithE = pattern.replace("e", "E").replace("E+", "E");
      String s = new DecimalFormat(patWithE).format(value);
      StringBuilder b = new StringBuilder();
      for ( int i=0, len=s.length(); i<len; i++ ){
        char c = s.charAt(i);
        if (isLowercase && c=='E')
          b.append( 'e');
        else
          b.append(c);
        // DecimalFormat writes no sign for positive exponents, so '+' is inserted unless a sign
        // already follows.
        if (alwaysWriteExponentSign && (c=='E'||c=='e') && i + 1 < len ){
          char nextChar = s.charAt( i + 1);
          if (nextChar!='+' && nextChar !='-')
            b.append( '+');
        }
      }
      return b.toString();
    }
    
  }

}
