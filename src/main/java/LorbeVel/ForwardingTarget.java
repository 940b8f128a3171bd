package LorbeVel;

/**
 * The listener a ForwardingListener2 passes its events on to.
 */
public interface ForwardingTarget extends LogSink4 {
}
