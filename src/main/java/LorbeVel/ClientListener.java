package LorbeVel;

/**
 * The listener DelegatingClient forwards its client's events to (the same events as LogSink5).
 */
public interface ClientListener extends LogSink5 {
}
