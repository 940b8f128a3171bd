package LorbeVel;

/**
 * Fills the placeholders {0}, {1}... of a template with the options at those positions; a
 * placeholder with no option stays as it is.
 */
public class PlaceholderFormatter extends AttributeFormatter2 {

  @Override
  public String formatValue(String template, String[] values) {
    if (template == null) {
      return null;
    }
    String result = template;
    for (int i = 0; values != null && i < values.length; i++) {
      result = result.replace("{" + i + "}", values[i] == null ? "" : values[i]);
    }
    return result;
  }
}
