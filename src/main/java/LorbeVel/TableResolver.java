package LorbeVel;

import java.util.Vector;

/**
 * Turns a table reference into rows: inline XML, inline JSON, or a "#temp" table read from the
 * bulk manager.
 */
public class TableResolver {

   /**
    * Maps the environment's null marker to null. Null input is returned as is.
    */
   public static String nullIfPlaceholder(String input) {
      if(EnvironmentContext.nullMarker.equals(input)) {
         return null;
      } else {
         return input;
      }
   }

   /**
    * An empty or blank name returns null. Inline XML or JSON is rejected with a 500 error when its
    * flag is off, since it falls through to the final branch.
    */
   public static Parameters[] resolveTable(BulkRowsManager manager, String tableName, String schemaName, String tablePlaceholder, boolean useXml, boolean useJson) throws Exception {
      Parameters[] rows = null;
      String normalized_table_value = StringUtils.trimWhitespace(StringUtils.unquoteIdentifier(tableName));
      boolean is_filename = false;
      boolean is_inline_xml = false;
      boolean is_inline_json = false;
      if (!StringUtils.isNullOrEmpty(normalized_table_value)) {
         // XML is tested before JSON, so a value in angle brackets is never read as JSON.
         if ((normalized_table_value.startsWith("<")) && (normalized_table_value.endsWith(">"))) {
            is_inline_xml = true;
         } else if (((normalized_table_value.startsWith("{")) && (normalized_table_value.endsWith("}"))) || ((normalized_table_value.startsWith("[")) && (normalized_table_value.endsWith("]")))) {
            is_inline_json = true;
         } else if (normalized_table_value.toLowerCase().indexOf("#temp") > 0) {
            normalized_table_value = normalized_table_value.substring(0, normalized_table_value.toLowerCase().indexOf("#temp"));
            is_filename = true;
         }

         if ((is_inline_xml) && (useXml)) {
            ConfigSession config = new StatementFactory().createContext();

            RsbXmlBase xml = new RsbXmlBase(config);
            ResultCollector handler = new ResultCollector();
            xml.setCallback(handler);
            xml.setRepeatElementOrder(false);
            // Bare rows are wrapped so the row path matches. Example: with placeholder "items",
            // "<Row>..</Row>" becomes "<items><Row>..</Row></items>", read at "/items/Row".
            if ((!StringUtils.isNullOrEmpty(tablePlaceholder)) && ((normalized_table_value.indexOf("<Row>") == 0) || (normalized_table_value.indexOf("<row>") == 0))) {
               normalized_table_value = "<" + tablePlaceholder + ">" + normalized_table_value + "</" + tablePlaceholder + ">";
            }
            xml.addPath(normalized_table_value, (StringUtils.isNullOrEmpty(tablePlaceholder) ? "" : "/" + tablePlaceholder) + "/Row");
            Vector result = handler.getRows();
            rows = new Parameters[result.size()];
            for (int i = 0; i < result.size(); i++) {
               rows[i] = ((Parameters) result.elementAt(i));
            }

         } else if ((is_inline_json) && (useJson)) {
            ConfigSession config = new StatementFactory().createContext();

            JsonBase reader = new JsonBase(config);
            ResultCollector handler = new ResultCollector();
            reader.setHandler(handler);
            reader.setKeepOrder(false);
            reader.addPath(normalized_table_value, "/json");
            Vector result = handler.getRows();
            rows = new Parameters[result.size()];
            for (int i = 0; i < result.size(); i++) {
               rows[i] = ((Parameters) result.elementAt(i));
            }

         } else if ((is_filename) && (manager != null)) {
            rows = manager.readRows(normalized_table_value);

         } else {
            throw ErrorFactory2.create(new DataSourceException.Builder().category(ErrorCategory.RSB).message(ErrorMessage.BUNDLE, "The input for [{0}] was not recognized as a valid table name or aggregate.", new Object[]{schemaName}).property("exception.code", "500").build());
         }
      }

      return rows;
   }

   /**
    * Unlike resolveTable, the name is passed on with its "#temp" part. Other names, or a null
    * manager, are ignored.
    */
   public static void dropTempTable(BulkRowsManager manager, String tableName) throws Exception {
      String normalized_table_value = StringUtils.trimWhitespace(StringUtils.unquoteIdentifier(tableName));
      if ((normalized_table_value.toLowerCase().indexOf("#temp") > 0) && (manager != null)) {
         manager.dropTable(normalized_table_value);
      }
   }
}
