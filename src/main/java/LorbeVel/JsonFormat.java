package LorbeVel;

/**
 * Body format used up to OData 3: the entry is a JSON object and its id is written as given.
 */
class JsonFormat extends AbstractEdmTypeInfo {

  @Override
  String wrapBody(StringBuilder properties, String eTag, String indent) {
    StringBuilder body = new StringBuilder();
    body.append(indent).append("{");
    if (!StringUtils.isNullOrEmpty(eTag)) {
      body.append("\r\n").append(indent).append("  ").append(eTag);
      if (properties.length() > 0) {
        body.append(",");
      }
    }
    body.append(properties);
    body.append("\r\n").append(indent).append("}");
    return body.toString();
  }

  @Override
  String formatValue(String id) {
    return id;
  }
}
