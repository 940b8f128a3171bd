package LorbeVel;

/**
 * Formats log and error texts: "{0}", "{1}"... in the template are replaced by the arguments.
 */
public class LogFormatter {
    public static String format(String template, Object... args) {
        return MessageUtil.format(null, template, args);
    }
}
