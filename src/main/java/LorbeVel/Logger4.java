package LorbeVel;

/**
 * The logger type connections and loggers hand out; every Logger4 is a Logger2.
 */
public interface Logger4 extends Logger2 {
}
