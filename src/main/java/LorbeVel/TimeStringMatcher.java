package LorbeVel;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Determines if a given String looks like a formatted time of day: after leading whitespace, an
 * hour of one or two digits, a colon and two-digit minutes, optionally seconds and a fraction,
 * then optionally the locale's AM/PM marker.
 */
public class TimeStringMatcher implements TimeParser
{
    private final Pattern pattern;

    /**
     * @param locale The locale whose AM/PM markers are accepted; null means Locale.getDefault().
     */
    public TimeStringMatcher(Locale locale)
    {
        if (locale == null) locale = Locale.getDefault();
        String[] amPm = new DateFormatSymbols(locale).getAmPmStrings();
        StringBuilder markers = new StringBuilder("AM|PM");
        for (String marker : amPm)
        {
            if (marker != null && marker.length() > 0)
            {
                markers.append('|').append(Pattern.quote(marker));
            }
        }
        this.pattern = Pattern.compile(
            "\\s*\\d{1,2}:\\d{2}(:\\d{2}([.,]\\d+)?)?\\s*(" + markers + ")?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public boolean isDate(String input)
    {
        return input != null && pattern.matcher(input).matches();
    }
}
