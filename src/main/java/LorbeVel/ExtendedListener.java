package LorbeVel;

/**
 * Marker interface that adds nothing to BaseListener.
 */
public abstract interface ExtendedListener
  extends BaseListener
{}
