package LorbeVel;

/**
 * Finds a regular expression in a text: given the pattern, which match (1 for the first) and
 * which group of it (0 for the whole match), it returns that group's text, or an empty text when
 * the text has no such match.
 */
final class FormatHelper {

    String apply(String value, String[] options) throws ConnectorException {
        if (options == null || options.length < 3 || StringUtils.isEmpty(options[0])) {
            throw new ConnectorException(StringUtils.nameOf(this), "A regular expression, a match number and a group number are required.");
        }
        int match = StringUtils.toInt(options[1], -1);
        int group = StringUtils.toInt(options[2], -1);
        if (match < 1 || group < 0) {
            throw new ConnectorException(StringUtils.nameOf(this), "The match number must be 1 or more and the group number 0 or more.");
        }
        if (value == null) {
            return "";
        }
        MatchIterator matches;
        try {
            matches = new PatternMatcher(options[0]).matcher(value);
        } catch (RuntimeException ex) {
            throw new ConnectorException(StringUtils.nameOf(this), "Invalid regular expression: " + ex.getMessage(), ex);
        }
        boolean found = matches.hasMatch();
        for (int i = 1; found && i < match; i++) {
            found = matches.nextMatch();
        }
        if (!found) {
            return "";
        }
        try {
            String text = matches.group(group);
            return text == null ? "" : text;
        } catch (IndexOutOfBoundsException ex) {
            throw new ConnectorException(StringUtils.nameOf(this), "The regular expression has no group " + group + ".", ex);
        }
    }
}
