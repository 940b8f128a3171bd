package LorbeVel;

/**
 * Marker interface.
 */
public interface ResultMarker 
{
	
}
