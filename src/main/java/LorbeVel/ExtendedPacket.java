package LorbeVel;

/**
 * Adds no members to BasePacket.
 */
public class ExtendedPacket extends BasePacket
{
}
