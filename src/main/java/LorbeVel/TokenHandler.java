package LorbeVel;

/**
 * Second name of CommandListener: receives each parsed row (onCommand) or, in batched mode, all rows
 * at once (onMessages).
 */
public interface TokenHandler extends CommandListener {
}
