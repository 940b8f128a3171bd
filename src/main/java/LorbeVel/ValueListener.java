package LorbeVel;

/**
 * The listener DataHandlerWrapper forwards its component's events to (the same events as
 * DataHandler).
 */
public interface ValueListener extends DataHandler {
}
