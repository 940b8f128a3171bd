package LorbeVel;

/**
 * New UUID. The first value sets whether dashes are kept; without it they are removed.
 */
public class UuidGenerator extends AttributeFormatter implements Formatter {

    @Override
    public String formatValue(String formatString, String[] values) throws ConnectorException {
        boolean dashes = false;
          if (values != null && values.length > 0) {
                      dashes = TextUtil.toBoolean(values[0], false);
        }
        String uuid = TextUtil.newUuid();
        if (!dashes) {
                      uuid = uuid.replaceAll("-","");
              }
          return uuid;
    }

}
