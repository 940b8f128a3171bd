package LorbeVel;

/**
 * Binary packet that can read and write variable length integers.
 */
class VarLengthIntBuffer extends SshPacket
{
    public VarLengthIntBuffer()
    {
        super();
    }

    public VarLengthIntBuffer( byte[] data )
    {
        super( data );
    }

    /**
     * Gives the encoded size in bytes (1, 2, 4 or 8) for values 0 to 2^62-1; larger values return
     * -1 and negative ones throw.
     */
    public static int encodedLength( final long i )
    {
        if ( i < 0 )
        {
            throw new SshException( -1, "Failed to write variable length integer: " + i );
        }

        if ( i <= 0x3f ) // 2^6 - 1
        {
            return 1;
        }
        else if ( i <= 0x3fff ) // 2^14 - 1
        {
            return 2;
        }
        else if ( i <= 0x3fffffff ) // 2^30 - 1
        {
            return 4;
        }
        else if ( i <= 0x3fffffffffffffffL ) // 2^62 - 1
        {
            return 8;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Writes a single integer in an on-the-wire variable-length encoding.
     * @param i The long integer.
     */
    public void writeVarInt( final long i )
    {
        // The top two bits of the first byte give the length as a power of two: 00 means 1, 01
        // means 2, 10 means 4 and 11 means 8 bytes. The value itself is big-endian. For example,
        // 300 is written as 0x41 0x2C.
        if ( i >= 0 && i <= 0x3f ) // 2^6 - 1
        {
            writeByte( (byte)i );
        }
        else if ( i >= 0 && i <= 0x3fff ) // 2^14 - 1
        {
            writeUnsignedByte( ( (int)i >> 8) | 0x40 );
            writeUnsignedByte( (int)i & 0xff );
        }
        else if ( i >= 0 && i <= 0x3fffffff ) // 2^30 - 1
        {
            writeUnsignedByte( (int)( (i >> 24) & 0xff ) | 0x80 );
            writeUnsignedByte( (int)( (i >> 16) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 8) & 0xff ) );
            writeUnsignedByte( (int)( (i) & 0xff ) );
        }
        else if ( i >= 0 && i <= 0x3fffffffffffffffL ) // 2^62 - 1
        {
            writeUnsignedByte( (int)( (i >> 56) & 0xff ) | 0xc0 );
            writeUnsignedByte( (int)( (i >> 48) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 40) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 32) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 24) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 16) & 0xff ) );
            writeUnsignedByte( (int)( (i >> 8) & 0xff ) );
            writeUnsignedByte( (int)( (i) & 0xff ) );
        }
        else
        {
            throw new SshException( -1, "Failed to write variable length integer." );
        }
    }

    /**
     * Writes the encoded length of a variable-length integer as a variable-length integer, followed by the integer itself.
     * @param i The long integer.
     */
    public void writeLengthPrefixedVarInt( long i )
    {
        // Compute the length of the variable-length encoded integer, as the first integer.
        long i_new = 0;
        // Writes the byte count (1, 2, 4 or 8) before the value itself. For example, 300 is
        // written as 0x02, 0x41, 0x2C.
        if ( i >= 0 && i <= 0x3f ) // 2^6 - 1
        {
            i_new = 1;
        }
        else if ( i >= 0 && i <= 0x3fff ) // 2^14 - 1
        {
            i_new = 2;
        }
        else if ( i >= 0 && i <= 0x3fffffff ) // 2^30 - 1
        {
            i_new = 4;
        }
        else if ( i >= 0 && i <= 0x3fffffffffffffffL ) // 2^62 - 1
        {
            i_new = 8;
        }
        else
        {
            throw new SshException( -1, "Invalid variable length integer." );
        }
        writeVarInt( i_new );
        writeVarInt( i );
    }

    /**
     * Reads a single variable-length, on-the-wire encoded integer.
     * @param bytesRead Optional output array. If it is non-null and non-empty, the value at index 0 is set
     *            to the number of bytes used by this integer (including the prefix byte).
     * @return the decoded value.
     */
    public long readVarInt( final int[] bytesRead )
    {
        // The first byte determines the number of bytes (2^n), along with 6 actual bits of integer.
        final long initialByte = readByte() & 0xff;

        // get the length (2^n bytes), with the bit mask 11000000.
        final int bytes = 1 << ( ( (int)initialByte & 0xc0 ) >> 6 );

        // get the first 6 bits of integer, with a bit mask of 00111111.
        long i = initialByte & 0x3f;

        if ( null != bytesRead && bytesRead.length > 0 )
            bytesRead[0] = bytes;

        if ( bytes == 1 ) // 1 byte total
        {
            return i;
        }

        if ( bytes == 2 ) // 2 bytes total
        {
            // The AND binds tighter than the OR, so the second byte is masked before it is
            // combined.
            return ( ( i << 8 ) | readByte() & 0xff );
        }

        if ( bytes == 4 ) // 4 bytes total
        {
            return ( ( ( i << 24 ) | readUInt24() ) );
        }

        if ( bytes == 8 ) // 8 bytes total
        {
            // The seven remaining bytes are read after the six prefix bits, which are shifted to
            // the top.
            return ( ( ( i << 56 ) | readLong( 7 ) ) );
        }

        throw new SshException( -1, "Failed to decode variable length integer." );
    }

    public long readVarIntValue()
    {
        return readVarInt( null );
    }

    public long readLengthPrefixedVarInt()
    {
        final int byteLength = (int)readVarIntValue();

        final int[] bytesRead = new int[] { 0 };
        final long value = readVarInt( bytesRead );

        // The prefixed length must equal the length actually decoded, or decoding fails.
        if ( byteLength != bytesRead[0] )
        {
            throw new SshException( -1, "Failed to decode length and variable length integer." );
        }

        return value;
    }

    public void writePair( long left, long right )
    {
        writeVarInt( left );
        writeLengthPrefixedVarInt( right );
    }

    public void writeLengthPrefixedBytes( final byte[] encodedBytes )
    {
        writeVarInt( encodedBytes.length );
        // A zero length is written with no payload after it.
        if ( encodedBytes.length > 0 )
        {
            writeBytes( encodedBytes );
        }
    }

    /**
     * Byte blocks are written as they are; their lengths are written as variable length integers.
     */
    @Override
    public void writeBytes( final byte[] bytes )
    {
        writeRaw( bytes );
    }

    @Override
    public void reset()
    {
        this.position = 0;
        this.length = 0;
    }
}
