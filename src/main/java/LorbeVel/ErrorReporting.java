package LorbeVel;

/**
 * Error reporting levels: none, only fatal, or all.
 */
public enum ErrorReporting {
	None, Fatal, All
}
