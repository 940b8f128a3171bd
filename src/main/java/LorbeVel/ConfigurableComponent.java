package LorbeVel;

/**
 * Marker type with no members of its own; it only groups components under EventSink.
 */
public interface ConfigurableComponent extends EventSink  {
}
