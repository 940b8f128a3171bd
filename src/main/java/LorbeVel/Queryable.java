package LorbeVel;

/**
 * Receives the log messages of a running request (level, message and log type).
 */
interface Queryable {
  void logMessage(int level, String message, String type);
}
