package LorbeVel;

import java.util.Vector;

/**
 * A JSON document read once, from which JSON_EXTRACT takes the values that paths such as
 * {@code $.items[0].name} select.
 */
class JsonPath {
  private final Object source;

  private JsonPath(Object source) {
    this.source = source;
  }

  static JsonPath fromSource(JsonSource source) {
    return new JsonPath(source);
  }

  static JsonPath parse(String json) {
    return new JsonPath(json);
  }

  /**
   * The value the path selects; several values are given as a JSON array of their texts, and
   * null when nothing is found.
   */
  String extract(String path) throws Exception {
    Vector values = JsonSumFunction.evaluateJsonPath(new Object[] { this.source, path });
    if (values.isEmpty()) {
      return null;
    }
    if (values.size() == 1) {
      return (String) values.get(0);
    }
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      Object value = values.get(i);
      sb.append(value == null ? "null" : "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
    return sb.append(']').toString();
  }
}
