package LorbeVel;

public class FileNameSanitizer extends BaseFormatter implements Formatter {
   @Override
   public String formatValue(String input, String[] params) throws ODataException {
      String filename = input;
      char[] illegalChars = new char[]{'"', ':', '/', '*', '<', '>', '?', '\\', '|'};
      if (filename == null) {
         return null;
      } else {
         // A name of only dots, or an empty name, becomes the same number of underscores. For
         // example, ".." becomes "__".
         if (filename.replaceAll("\\.", "").equals("")) {
            String underscores = "";

            for(int x = 0; x < filename.length(); ++x) {
               underscores = underscores + '_';
            }

            return underscores;
         } else {
            // Truncation to 255 characters happens before replacement, so the result never exceeds
            // 255.
            if (filename.length() > 255) {
               filename = filename.substring(0, 255);
            }

            String outputStr = "";

            int index;
            for(int x = 0; x < filename.length(); ++x) {
               for(index = 0; index < illegalChars.length && filename.charAt(x) != illegalChars[index]; ++index) {
               }

               if (index != illegalChars.length) {
                  outputStr = outputStr + "_";
               } else {
                  outputStr = outputStr + filename.charAt(x);
               }
            }

            // Lowercasing applies only here; the all-dots case returns underscores unchanged.
            return outputStr.toLowerCase();
         }
      }
   }
}
