package LorbeVel;

/**
 * Base of the packet types.
 */
public class BasePacket {
}
