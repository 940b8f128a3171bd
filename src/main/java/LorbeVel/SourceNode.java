package LorbeVel;

public interface SourceNode {
	/**
	 * Tells whether messages at the given level would be written.
	 */
	public boolean isEnabled(int level);

	/**
	 * Logs a message at a level, with its location and arguments.
	 */
	public void log(int level, String location, String message, Object... arguments);
}
