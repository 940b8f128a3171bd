package LorbeVel;

/**
 * Marker interface extending ResponseListener.
 */
public interface SnowflakeMarker extends ResponseListener {}
