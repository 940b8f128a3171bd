package LorbeVel;

public class Md5HashFunction extends HashFunctionBase implements Formatter {
   public String formatValue(String value, String[] args) throws ODataException {
      return this.hash(value, new String[0], "MD5");
   }
}
