package LorbeVel;

class FixedTypeHandler extends PacketReader2
{
    public FixedTypeHandler()
    {
        // Packet type 17.
        setPacketType(17);
    }
}
