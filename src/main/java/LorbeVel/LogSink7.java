package LorbeVel;

/**
 * These are three logging entry points: frame records with their flags, messages with a severity,
 * and plain messages.
 */
public interface LogSink7
{
	void logFrame(long rawTime, int flags, int type, boolean[] aFlags);

	void log(int severity, String message);

	void logMessage(String message);
}
