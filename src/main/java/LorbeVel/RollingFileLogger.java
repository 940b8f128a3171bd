package LorbeVel;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 *
 * 日志记录到文件，新文件名每天、每周或每月创建。
 *
 */
public class RollingFileLogger implements MessageLogger2 {

    /** dailyPattern */
    private static String dailyPattern = "{0}_{1}_{2}_{3}{4}";
    /** weeklyPattern */
    private static String weeklyPattern = "{0}_Week_{1}{2}";
    /** monthlyPattern */
    private static String monthlyPattern = "{0}_{1}{2}";

    /**
     * 基本名称
     */
    private String baseName;
    /**
     * 最大级别
     */
    private int maxLevel;
    /**
     * 滚动期
     */
    private int rollPeriod;
    /**
     * 文件记录器
     */
    private NamedNode fileLogger;

    /**
     *创建文件记录器
     *
     * @param baseName  基本日志文件名
     * @param level     日志级别
     * @param period    滚动期
     * @param chkpPoint 传给日志句柄的参数
     */
    public RollingFileLogger(String baseName, int level, int period, String chkpPoint) {
        // The file name is computed once here, so this instance keeps writing to the same file
        // even after the period passes.
        this.baseName = baseName;
        this.maxLevel = level;
        this.rollPeriod = period;
        this.fileLogger = new NamedNode(LogHandle.open(getFileName(), 
                this.maxLevel, chkpPoint), "NO_ID");
    }

    @Override
    public boolean isEnabled(int level) {
        // Lower numbers are more severe. Levels above maxLevel are dropped.
        return level <= maxLevel;
    }

    @Override
    public void log(int level, String logcat, String msg, Object... args) {
        if (level <= maxLevel) {
            fileLogger.log(level, LogCategory.FILE, msg, args);
        }
    }

    private String getFileName() {
        return buildFileName(baseName, rollPeriod);
    }

    public static String buildFileName(String baseName, int rollPeriod) {

        String[] months = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };

        String fileName = "";

        // An empty or null base name yields "".
        if (!StringUtils.isEmpty(baseName)) {

            String source;
            DateTimeValue now = DateTimeValue.now();
            int year = now.getYear();
            int monthOfYear = now.getMonth();
            // Assumes a month numbered 1 to 12; months[0] is January.
            String monthName = months[monthOfYear - 1];
            int dayOfMonth = now.getDay();
            // The week comes from the default Calendar, not from DateTimeValue, so its locale
            // rules set the week number.
            int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

            File base = new File(baseName);
            String baseNameNoExt = "";

            try {
                // If the base name cannot be extracted, it stays empty and only the directory is
                // kept.
                baseNameNoExt = StringUtils.getBaseName(baseName);
            } catch (Exception e) {
            }

            source = StringUtils.getDirectory(base.getAbsolutePath()) +
                    File.separator + baseNameNoExt;

            String ext = StringUtils.getExtension(baseName);

            // 1: 每天, 2: 每周, 3: 每月, 其他: 每天
            if (rollPeriod == 1) {
                fileName = StringUtils.formatPattern(
                        dailyPattern, new String[]{
                    source + "",
                    year + "",
                    monthOfYear + "",
                    dayOfMonth + "",
                    ext});

            } else if (rollPeriod == 2) {
                fileName = StringUtils.formatPattern(
                        weeklyPattern,
                        new String[]{source, weekOfYear + "", ext});

            } else if (rollPeriod == 3) {
                fileName = StringUtils.formatPattern(
                        monthlyPattern,
                        new String[]{source, monthName, ext});

            } else {
                fileName = StringUtils.formatPattern(
                        dailyPattern, new String[]{
                    source + "",
                    year + "",
                    monthOfYear + "",
                    dayOfMonth + "",
                    ext});
            }
        }
        return fileName;
    }

    public static String getStackTraceString(Throwable th) {
        StringBuilder sb = new StringBuilder();
        appendThrowable(sb, th);
        return sb.toString();
    }

    private static void appendThrowable(StringBuilder sb, Throwable th) {

        sb.append(th.getMessage()).append(StringUtils.NEWLINE);

        // An identity set stops a cycle in the cause chain from recursing forever.
        Set<Throwable> dejaVu =
                Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        // Print our stack trace
        dejaVu.add(th);

        // A null trace is treated as empty.
        StackTraceElement[] trace =
                th.getStackTrace() != null ? th.getStackTrace() : new StackTraceElement[0];
        for (StackTraceElement traceElement : trace) {
            sb.append("\tat " + traceElement).append(StringUtils.NEWLINE);
        }
        // Print cause, if any
        Throwable ourCause = th.getCause();
        if (ourCause != null) {
            appendCause(sb, ourCause, "Caused by: ", trace, dejaVu);
        }
    }

    private static void appendCause(StringBuilder sb, Throwable ourCause,
            String prefix, StackTraceElement[] enclosingTrace, Set<Throwable> dejaVu) {
        if (dejaVu.contains(ourCause)) {
            sb.append("\t[CIRCULAR REFERENCE:" + ourCause.getMessage() + "]")
                    .append(StringUtils.NEWLINE);
        }
        else {
            dejaVu.add(ourCause);
            // Compute number of frames in common between this and enclosing trace
            StackTraceElement[] trace =
                    ourCause.getStackTrace() != null ? ourCause.getStackTrace() : new StackTraceElement[0];
            int m = trace.length - 1;
            int n = enclosingTrace.length - 1;
            // Trims frames shared with the enclosing trace, comparing from the bottom up.
            while (m >= 0 && n >= 0 && trace[m].equals(enclosingTrace[n])) {
                m--;
                n--;
            }
            // Example: a cause with 10 frames whose last 5 match the enclosing trace. Then m = 4,
            // frames 0 to 4 are printed, and "... 5 more" follows.
            int framesInCommon = trace.length - 1 - m;

            // Print our stack trace
            sb.append(prefix).append(ourCause.getMessage()).append(StringUtils.NEWLINE);
            for (int i = 0; i <= m; i++) {
                sb.append("\tat " + trace[i]).append(StringUtils.NEWLINE);
            }
            if (framesInCommon != 0) {
                sb.append("\t... " + framesInCommon + " more").append(StringUtils.NEWLINE);
            }

            // Print cause, if any
            Throwable cause = ourCause.getCause();
            if (cause != null) {
                // This cause's own trace becomes the enclosing trace for the next level.
                appendCause(sb, cause, "Caused by: ", trace, dejaVu);
            }
        }
    }
}
