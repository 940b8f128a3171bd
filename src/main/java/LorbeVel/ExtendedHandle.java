package LorbeVel;

/**
 * Wraps another handler; getDelegate exposes the wrapped one.
 */
public interface ExtendedHandle extends RequestHandler2 {
   public RequestHandler2 getDelegate();
}
