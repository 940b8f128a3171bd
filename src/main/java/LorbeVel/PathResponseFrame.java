package LorbeVel;

/**
 * Path Response frame (0x1B)
 *
 */
class PathResponseFrame extends QuicFrame
{
    /**
     * Holds the 8 bytes read from the frame body.
     */
    public byte[] data;

    public PathResponseFrame()
    {
        this.frameType = 0x1B;
    }
    
    @Override
    public void read(VarLengthIntBuffer b)
    {
	data = b.readBytes(8);
    }
    @Override
    public void write(VarLengthIntBuffer b) 
    {
        // The type is written again here because read expects the type to be consumed already.
        b.writeVarInt(0x1B);
        b.writeBytes(this.data);
    }
    @Override
    public String toString()
    {
        return "PATH_RESPONSE: (Data: "+ByteUtils.toHex(data)+")";
    }
}
