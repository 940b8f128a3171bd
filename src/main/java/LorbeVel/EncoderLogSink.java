package LorbeVel;

/**
 * Told of the log lines (level and text) an encoding component writes.
 */
public interface EncoderLogSink {

	void writeCode(int level, String message);
}
