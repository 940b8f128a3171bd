package LorbeVel;

import java.time.Year;

/**
 * Gives the current calendar year (shown in the copyright line of the OAuth status page).
 */
class YearProvider {
    private static final YearProvider INSTANCE = new YearProvider();

    static YearProvider getInstance() {
        return INSTANCE;
    }

    int getYear() {
        return Year.now().getValue();
    }
}
