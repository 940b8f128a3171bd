package LorbeVel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log one or more LogHandles share, counted by reference: a file (type 1), standard output
 * (type 2) or a java.util.logging logger named after "JAVALOG://" (type 4), as
 * LogHandle.detectSinkType tells. Event and custom targets (types 3 and 5) have no writer here,
 * so such a sink is never open.
 */
class SharedLogSink {
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private final String name;
    private final int type;
    private String target;
    private String tag = "";
    private String[] tags = new String[0];
    private int maxFiles = -1;
    private int references;
    private Writer writer;
    private Logger javaLogger;
    private boolean closed;

    SharedLogSink(String name, String target, int type) {
        this.name = name;
        this.target = target;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** A new target takes effect on the next write; an open file is closed first. */
    public synchronized void setTarget(String target) {
        closeWriter();
        javaLogger = null;
        this.target = target;
    }

    public synchronized void setTag(String tag) {
        this.tag = tag == null ? "" : tag;
        this.tags = StringUtils.parseTags(tag);
    }

    public synchronized void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags;
        this.tag = String.join(",", this.tags);
    }

    /** How many log files may be kept; -1 for no limit. The sink writes one file, so it stays within any limit. */
    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    public synchronized void addReference() {
        references++;
    }

    /** Drops one reference and returns how many are left. */
    public synchronized int releaseReference() {
        if (references > 0)
            references--;
        return references;
    }

    public synchronized boolean isOpen() {
        return !closed && (type == 1 || type == 2 || type == 4);
    }

    /** Writes the text as it is, without timestamp or line end. */
    public synchronized void writeText(String text) {
        if (isOpen() && text != null)
            write(text, false);
    }

    public void writeRecord(Object record) {
        if (record != null)
            log(-1, record.toString(), null, false);
    }

    public void writeEntry(Object entry) {
        if (entry != null)
            log(-1, entry.toString(), null, false);
    }

    /**
     * Writes one line: the timestamp, the tag, the header values in brackets when prefixHeaders
     * is set, then the entry.
     */
    public synchronized void log(int level, String entry, String[] headers, boolean prefixHeaders) {
        if (!isOpen() || entry == null)
            return;
        StringBuilder line = new StringBuilder(timestampFormat.format(new Date()));
        if (tag.length() > 0)
            line.append(" [").append(tag).append(']');
        if (prefixHeaders && headers != null) {
            for (String header : headers) {
                if (header != null && header.length() > 0)
                    line.append(" [").append(header).append(']');
            }
        }
        line.append(' ').append(entry);
        write(line.toString(), true);
    }

    public synchronized void flush() {
        try {
            if (writer != null)
                writer.flush();
        } catch (IOException e) {
            // a log that cannot be written is not an error of the caller
        }
    }

    public synchronized void close() {
        closeWriter();
        closed = true;
    }

    private void write(String text, boolean line) {
        if (type == 4) {
            if (javaLogger == null)
                javaLogger = Logger.getLogger(target.substring("JAVALOG://".length()));
            javaLogger.log(Level.INFO, text);
            return;
        }
        if (type == 2) {
            System.out.print(line ? text + System.lineSeparator() : text);
            return;
        }
        try {
            if (writer == null)
                writer = new OutputStreamWriter(new FileOutputStream(target, true), StandardCharsets.UTF_8);
            writer.write(text);
            if (line)
                writer.write(System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            closeWriter();
        }
    }

    private void closeWriter() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e) {
            // already unusable
        } finally {
            writer = null;
        }
    }
}
