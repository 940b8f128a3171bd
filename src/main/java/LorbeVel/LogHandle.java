package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * A handle to a shared log sink
 */
public class LogHandle {
  private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  /**
   * Sinks are shared by their upper-cased name and counted by reference; this map is also the lock
   * for open and close.
   */
  private static Hashtable sinksByName = new Hashtable();
  private SharedLogSink sink;
  private int level;

  /**
   * The constructor is private; instances are obtained through the open methods.
   *
   * @param aLogSink sink associated with this handle
   * @param aLevel the logging level
   */
  private LogHandle(SharedLogSink aLogSink, int aLevel) {
    sink = aLogSink;
    level = aLevel;
  }

  /**
   * Write text entry to the log
   *
   * @param str
   */
  public void writeText(String str) {
    sink.writeText(str);
  }

  /**
   * Write a request record to the log
   *
   * @param aRecord the request record
   */
  public void writeRecord(Object aRecord) {
    sink.writeRecord(aRecord);
  }

  /**
   * Write an entry to the log
   *
   * @param aRecord a log entry
   */
  public void writeEntry(Object aRecord) {
    sink.writeEntry(aRecord);
  }

  /**
   * Get the name of the log
   *
   * @return the name of the log
   */
  public String getName() {
    return sink.getName();
  }

  /**
   * Get the configured logging level
   *
   * @return the configured logging level
   */
  public int getLevel() {
    return level;
  }

  public void setTarget(String aTarget) {
    sink.setTarget(aTarget);
  }

  public void setTag(String aTAG) {
    sink.setTag(aTAG);
  }

  /**
   * Open the log specified by aTarget, and configured using aTAG.
   * This is a shortcut for the <code>openSink</code> method
   *
   * @param aTarget the target of the log to open
   * @param aLevel the logging level
   * @see #openSink
   * @return a LogHandle instance
   */
  public static LogHandle open(String aTarget, int aLevel, String aTAG) {
    return openSink(null, aTarget, aLevel, aTAG, -1, null);
  }

  /**
   * Open a SharedLogSink, sharing an existing one with the same name
   *
   * @param compositePrefix optional prefix of the sink name
   * @param target name of target
   * @param level logging level
   * @param tag the tag
   * @param maxFiles value passed to a newly created sink
   * @param context optional object whose identity becomes part of the sink name
   * @return a LogHandle instance
   */
  public static LogHandle openSink(String compositePrefix, String target,
      int level, String tag, int maxFiles, Object context) {
    synchronized (sinksByName) {
      SharedLogSink sink = null;
      int sinkType = detectSinkType(target);
      String canonicalTarget = canonicalizePath(target, sinkType);

      // A target whose path cannot be canonicalized, or a null or empty target, yields a handle
      // with a null sink, and its methods then fail.
      if ((canonicalTarget != null) && (canonicalTarget.length() > 0)) {
        String name = (compositePrefix != null) ? compositePrefix + target
            : target;

        if (context != null) {
          // Adding the context identity gives each context its own sink even when they use the
          // same target.
          name += ("_" + System.identityHashCode(context));
        }
        // Keys are upper-cased, so targets that differ only in case share one sink; close must be
        // given this upper-cased key.
        String key = name.toUpperCase();

        if (sinksByName.containsKey(key)) // if we already have a log with this name
        {
          sink = (SharedLogSink) sinksByName.get(key);
          sink.addReference(); // increment reference count
        } else {
          sink = new SharedLogSink(key, canonicalTarget, sinkType);
          sink.setTags(StringUtils.parseTags(tag));
          sink.setMaxFiles(maxFiles);
          sink.addReference(); // increment reference count
          sinksByName.put(key, sink);
        }
      }
      return new LogHandle(sink, level);
    }
  }

  private static String canonicalizePath(String path, int type) {
    String result = path;
    if ((result != null) && (type == 1)) {
      File file = new File(result);
      try {
        result = file.getCanonicalPath();
      } catch (IOException e) {
        result = null;
      }
    }
    return result;
  }

  /**
   * Close a log sink indicated by the name
   *
   * @param compositeId name uniquely identifying sink
   */
  public static void close(String compositeId) {
    synchronized (sinksByName) {
      if (StringUtils.isNullOrEmpty(compositeId)) {
        return;
      }

      if (sinksByName.containsKey(compositeId)) {
        SharedLogSink logSink = (SharedLogSink) sinksByName
            .get(compositeId);
        // The reference count is decremented before the sink is checked, so each close must match
        // one open.
        int referenceCnt = logSink.releaseReference();

        if ((logSink != null) && (referenceCnt == 0)) // Close the sink.
        {
          logSink.flush();
          logSink.close();

          if (sinksByName.containsKey(compositeId)) {
            sinksByName.remove(compositeId);
          }
        }
      }
    }
  }

  /**
   * Log a text entry to the log with the specified logging level
   *
   * @param aLevel requested logging level
   * @param aEntry entry to log
   */
  public void log(int aLevel, String aEntry) {
    logWithArgs(aLevel, aEntry, null, true);
  }

  /**
   * Log a text entry with the supplied header values
   *
   * @param aLevel requested logging level
   * @param aEntry entry to log
   * @param aHeaders header values to use
   * @param prefixNelstreamID flag passed through to the sink
   */
  public void logWithArgs(int aLevel, String aEntry, String[] aHeaders,
      boolean prefixNelstreamID) {
    if (sink.isOpen() && (aEntry != null)) {
      // Level -1 always logs; otherwise an entry is written only if its level is at or below the
      // handle's configured level.
      if ((aLevel == -1)
          || (aLevel <= this.level)) {
        sink.log(aLevel, aEntry, aHeaders, prefixNelstreamID);
      }
    }
  }

  /**
   * Matching ignores case; anything without a known scheme prefix is treated as a file path (type
   * 1).
   */
  public static int detectSinkType(String target) {
    if (StringUtils.startsWith(target, "SINKEVENT://", true)) {
      return 3;
    } else if (StringUtils.startsWith(target, "STDOUT://", true)) {
      return 2;
    } else if (StringUtils.startsWith(target, "JAVALOG://", true)) {
      return 4;
    } else if (StringUtils.startsWith(target, "CUSTOM://", true)) {
      return 5;
    }
    return 1;
  }

}
