package LorbeVel;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {
    /**
     * Throws on null, since String.CASE_INSENSITIVE_ORDER does not accept null.
     */
    public int compareIgnoreCase(String first, String second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first, second);
    }

    @Override
    public int compare(Object first, Object second) {
        // Both arguments must be Strings or the cast throws ClassCastException.
        return this.compareIgnoreCase((String)first, (String)second);
    }
}
