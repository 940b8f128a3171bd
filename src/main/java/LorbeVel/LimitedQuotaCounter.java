package LorbeVel;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts calls against a quota persisted in a text file: the first line holds a yyyy-MM-dd date
 * and the second holds the count. A limit of 0 disables the counter, because filePath then stays
 * null.
 */
class LimitedQuotaCounter implements CallLimiter {

    private int limit = 0;
    private String filePath;
    private Period period;
    /**
     * Calls counted in memory since the last flush. They are added to the stored count only when
     * flush succeeds.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private Option lock;

    LimitedQuotaCounter(String filePath, int limit, Period period) throws ODataException {
        this.limit = limit;
        this.period = period;

        if (this.limit != 0) {
            // Keyed on the hash of the configured path, so that counters sharing a file share one
            // lock.
            this.lock = new Option(1, filePath.hashCode()+"");
            initFilePath(filePath);
        }
    }

    @Override
    public void increment() {
        // No file means counting is disabled, so increments are ignored.
        if (filePath == null)
            return;

        pendingCount.getAndIncrement();
    }

    @Override
    public void flush() throws ODataException {
        if (filePath == null)
            return;

        // Reading, resetting and writing the file must happen under the lock, or two flushes could
        // each add their pending count to the same old value.
        lock.lock();
        try {
            // Read state
            CodedMessage fileState = readFileState();
            // Returns 0 and rewrites the file when the stored date falls in an earlier period than
            // today.
            int currentCount = checkLimit(fileState);
            // Read again so that a reset written by checkLimit is not overwritten below
            fileState = readFileState();

            // The check uses the stored count before pending calls are added. With limit 5 and a
            // stored count of 4, a flush with 3 pending still passes and writes 7. A negative
            // limit never throws.
            if (this.limit > 0 && currentCount >= this.limit) {
                String periodLabel;
                if (this.period == Period.DAY) periodLabel = "day";
                else if (this.period == Period.MONTH) periodLabel = "month";
                else periodLabel = "week";
                throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.DATA_SOURCE, 262148, StringUtils.format("Query limit exceeded. Current: {0}, Limit: {1}/{2}",new String[]{currentCount+"", this.limit+"", periodLabel})));
            }

            // Writes even with nothing pending when the file has no date, so that a date gets
            // recorded.
            if (pendingCount.get() > 0 || fileState.text ==null) {
                // A null date makes writeFile stamp today's date.
                int pending = pendingCount.get();
                writeFile(fileState.code + pending, fileState.text);
                pendingCount.addAndGet(-pending);
            }
        } finally {
            lock.unlock();
        }
    }

    private void initFilePath(String existingFilePath) {
        // An empty path leaves filePath null, which turns the counter into a no-op.
        if (StringUtils.isEmpty(existingFilePath))
            return;

        String path = StringUtils.resolvePath(existingFilePath);
        if (!StringUtils.isEmpty(path)) {
            filePath = path;
        } else {
            filePath = null;
        }
    }

    private int checkLimit(CodedMessage state) throws HttpException {
        // Without a period or a stored date, the count never resets.
        if (this.period == null || state.text == null)
            return state.code;

        try {
            DateTimeValue storedDate = parseDate(state.text);
            DateTimeValue today = DateTimeValue.now();

            boolean resetNeeded = false;
            // An unparseable date counts as a new period and forces a reset.
            if (storedDate == null) {
                resetNeeded = true;
            } else {
                switch (this.period) {
                    case DAY:
                        // Same calendar day.
                        resetNeeded = !(storedDate.getYear() == today.getYear() && storedDate.getMonth() == today.getMonth() && storedDate.getDay() == today.getDay());
                        break;
                    case WEEK_START_SUNDAY:
                        // Both dates are moved back to their week's Sunday, so that any two days
                        // of the same Sunday-started week compare equal.
                        DateTimeValue sundayStored = startOfWeekSunday(storedDate);
                        DateTimeValue sundayToday = startOfWeekSunday(today);
                        resetNeeded = !(sundayStored.getYear() == sundayToday.getYear() && sundayStored.getMonth() == sundayToday.getMonth() && sundayStored.getDay() == sundayToday.getDay());
                        break;
                    case WEEK_START_MONDAY:
                        DateTimeValue mondayStored = startOfWeekMonday(storedDate);
                        DateTimeValue mondayToday = startOfWeekMonday(today);
                        resetNeeded = !(mondayStored.getYear() == mondayToday.getYear() && mondayStored.getMonth() == mondayToday.getMonth() && mondayStored.getDay() == mondayToday.getDay());
                        break;
                    case MONTH:
                        // Same year and month, so any day of the month matches.
                        resetNeeded = !(storedDate.getYear() == today.getYear() && storedDate.getMonth() == today.getMonth());
                        break;
                }
            }

            if (resetNeeded) {
                // Reset the counter to 0 with the current date
                writeFile(0, formatDate(today));
                return 0;
            }
            return state.code;
        } catch (HttpException e) {
            throw e;
        }
    }

    private void writeFile(int count, String date) throws  HttpException {
        // An empty date is replaced by today's, so the file always starts with a date.
        if (StringUtils.isEmpty(date)){
            date = formatDate(DateTimeValue.now());
        }

        try {
            // The file is overwritten each time: the date line first, then the count.
            StringUtils.writeTextFile(date + "\n" + count, filePath, false, "UTF-8");
        } catch (ODataException e) {
            throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.CORE, StringUtils.formatWithArg("Writing limit file is failed. Message: {0}",StringUtils.errorMessage(e))));
        }
    }

    /**
     * Returns the Monday on or before d. A Sunday goes back 6 days, because in Calendar Sunday is
     * 1, which is below Monday's 2.
     */
    private DateTimeValue startOfWeekMonday(DateTimeValue d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d.toDate());
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int diff = (day == Calendar.SUNDAY) ? -6 : (Calendar.MONDAY - day);
        c.add(Calendar.DAY_OF_MONTH, diff);
        return DateTimeValue.fromMillis(c.getTimeInMillis(), false);
    }

    public DateTimeValue startOfWeekSunday(DateTimeValue d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d.toDate());
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        int day = c.get(Calendar.DAY_OF_WEEK);
        int diff;
        // Saturday is Calendar's 7, so Sunday - Saturday also gives -6. Every other day d goes
        // back d - 1 days, for example Wednesday (4) goes back 3.
        if (day == Calendar.SATURDAY) {
            diff = -6;
        } else {
            diff = (Calendar.SUNDAY - day);
        }
        c.add(Calendar.DAY_OF_MONTH, diff);
        return DateTimeValue.fromMillis(c.getTimeInMillis(), false);
    }

    private CodedMessage readFileState() throws HttpException {
        // A missing file reads as count 0 with no date.
        if (!StringUtils.fileExists(filePath))
            return new CodedMessage(0, null);

        try {
            int count = 0;
            String dateStr = null;
            String txt = StringUtils.readTextFile(filePath, "UTF-8");
            String[] parts = txt == null ? new String[0] : txt.split("\n");

            if (parts != null) {
                if (parts.length > 0 && !StringUtils.isEmpty(parts[0].trim())) {
                    dateStr = parts[0].trim();
                }
                if (parts.length > 1 && !StringUtils.isEmpty(parts[1].trim())) {
                    // A non-numeric count throws, and the catch below turns that into count 0 with
                    // no date.
                    count = Integer.parseInt(parts[1].trim());
                }
            }

            return new CodedMessage(count, dateStr);
        } catch (Exception ex) {
            return new CodedMessage(0, null);
        }
    }

    private String formatDate(DateTimeValue d) {
        return d.format("yyyy-MM-dd");
    }

    public DateTimeValue parseDate(String s) {
        try {
            return DateTimeValue.parse(s, "yyyy-MM-dd");
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
