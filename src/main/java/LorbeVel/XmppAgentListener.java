package LorbeVel;

/**
 * The listener XmppAgent forwards its client's events to (the same events as XmppClientEvents).
 */
public interface XmppAgentListener extends XmppClientEvents {
}
