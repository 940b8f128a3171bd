package LorbeVel;

/**
 * Packet carrying a retry token followed by a 16-byte trailer.
 */
class RetryPacket extends LongHeaderPacket
{
    // Bytes from the start of the packet to the end of the token.
    private byte[] payload = ConfigurableProcessor.EMPTY_BYTES;
    
    private byte[] token = ConfigurableProcessor.EMPTY_BYTES;
    
    private byte[] trailer = ConfigurableProcessor.EMPTY_BYTES;
    
    public RetryPacket(long version)
    {
        // The header byte depends on the version.
        this.headerByte = version == 1798521807 ? 0xc0 : 0xf0;
        this.setVersion(version);
    }
    
    public byte[] getPayload()
    {
        return payload;
    }

    public byte[] getToken()
    {
        return token;
    }

    public byte[] getTrailer()
    {
        return trailer;
    }
    
    @Override
    public void writeTo(VarLengthIntBuffer output, PacketKeys keys)
    {
        this.writeHeader(output);
        
        output.write(token);
        output.write(trailer);
        
        // After writing, the packet length is the whole output position, so output is expected to
        // start empty.
        this.length = output.position();
    }

    @Override
    public void readFrom(VarLengthIntBuffer input, PacketKeys keys)
    {
        int start = input.position();
        
        this.readHeader(input);
        
        // Everything but the last 16 bytes is the token.
        this.token = input.read(input.remaining() - 16);
        
        // payload is taken after the token is read and before the trailer, so it holds the header
        // plus the token.
        payload = input.slice(start, input.position() - start);
        this.trailer = input.readRest();
         
        this.length = input.position() - start;
    }
    
    public String toString()
    {
        StringBuilder stream = new StringBuilder();
        
        stream.append("[RETRY      ] ");
        this.appendHeader(stream);
        stream.append(", Token(" + Hex.encode(this.token) + ")");
        
        return stream.toString();
    }
}
