package LorbeVel;

import java.util.Vector;

/**
 * URL-encodes a value; args[0] false encodes only query names and values, keeping the part up to
 * '?'.
 */
public class UrlEncodingFunction extends AttributeFormatter2 implements Formatter {
   @Override
   public String formatValue(String value, String[] args) throws ODataException {
      boolean encodeAll = true;
      if (args != null && args.length > 0) {
         encodeAll = StringUtils.parseBoolean(args[0], encodeAll);
      }

      if (encodeAll) {
         return StringUtils.urlEncode(value);
      } else {
         int queryStart = value.indexOf("?");
         if (queryStart > -1) {
            String prefix = value.substring(0, queryStart + 1);
            String query = value.substring(queryStart + 1);
            // A trailing '?' with nothing after it returns the value unchanged.
            if (StringUtils.isEmpty(query)) {
               return value;
            } else {
               Vector names = new Vector();
               Vector values = new Vector();
               StringUtils.splitQuery(query, names, values);
               StringBuilder builder = new StringBuilder();

               for(int i = 0; i < names.size(); ++i) {
                  if (builder.length() > 0) {
                     builder.append('&');
                  }

                  builder.append(StringUtils.urlEncode((String)names.get(i)));
                  // Names with an empty or missing value are written without '='.
                  if (values.size() > i && !StringUtils.isEmpty((String)values.get(i))) {
                     builder.append('=').append(StringUtils.urlEncode((String)values.get(i)));
                  }
               }

               return prefix + builder.toString();
            }
         } else {
            return value;
         }
      }
   }
}
