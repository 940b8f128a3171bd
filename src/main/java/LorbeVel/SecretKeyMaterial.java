package LorbeVel;

/**
 * Serialized layout: an int version, a 32-byte fingerprint, a length-prefixed key, an int
 * validity, an algorithm byte, and optional subpackets.
 */
class SecretKeyMaterial
{
    public int version;
    public byte[] fingerprint;
    public byte[] keyMaterial;
    public int validityDays;
    public byte algorithm;
    public SubpacketList subpackets;

    public SecretKeyMaterial()
    {
        this.version = 0;
        this.fingerprint = ConfigurableProcessor.EMPTY_BYTES;
        this.keyMaterial = ConfigurableProcessor.EMPTY_BYTES;
        this.validityDays = 0;
        this.algorithm = 0;
        this.subpackets = new SubpacketList();
    }

    /**
     * offset is an in/out single-element array, and it is advanced by the bytes consumed. The
     * fingerprint is always 32 bytes.
     */
    public void parse(byte[] serializedMaterial, int[] offset)
    {
        SshPacket sp = new SshPacket(
                serializedMaterial, offset[0], serializedMaterial.length - offset[0]
        );
        this.version = sp.readInt();
        this.fingerprint = sp.readBytes(32);
        this.keyMaterial = sp.readBytes(sp.readByte() & 0xff);
        this.validityDays = sp.readInt();
        this.algorithm = sp.readByte();

        // Fewer than two remaining bytes are treated as no subpackets.
        if (sp.remaining() >= 2)
        {
            this.subpackets.parse(sp);
        }

        offset[0] += sp.position();
    }

    public byte[] toBytes()
    {
        SshPacket sp = new SshPacket();
        sp.writeInt(this.version);
        sp.writeBytes(this.fingerprint);
        // A null or empty key is written as length 0, so it reads back as an empty array.
        if (this.keyMaterial != null && this.keyMaterial.length > 0)
        {
            sp.writeLength(this.keyMaterial.length);
            sp.writeBytes(this.keyMaterial);
        } else
        {
            sp.writeLength(0);
        }
        sp.writeInt(this.validityDays);
        sp.writeByte(this.algorithm);
        sp.writeBytes(this.subpackets.toBytes());
        return sp.toByteArray();
    }

    public boolean hasSubpacket(int subpackageType)
    {
        return this.subpackets.contains(subpackageType);
    }

    public int getPreferredVersion()
    {
        Subpacket subpacket = this.subpackets.find(43);

        if (subpacket == null)
        {
            // Without subpacket 43, the material's own version is returned.
            return this.version;
        }

        return subpacket.getVersion();
    }

    public int getCreationTime()
    {
        Subpacket subpacket = this.subpackets.find(41);

        if (subpacket == null)
        {
            // -1 marks that the subpacket is absent. getKeyFlags returns -1 in the same way.
            return -1;
        }

        return subpacket.getTime();
    }

    public int getKeyFlags()
    {
        Subpacket subpacket = this.subpackets.find(51);

        if (subpacket == null)
        {
            return -1;
        }

        return subpacket.getFlags();
    }

    public KeyFlagSet getKeyFlagValues()
    {
        Subpacket subpacket = this.subpackets.find(51);

        if (subpacket == null)
        {
            return null;
        }

        return subpacket.getFlagSet();
    }

    public byte[] getIssuerFingerprint()
    {
        Subpacket subpacket = this.subpackets.find(44);

        if (subpacket == null)
        {
            return ConfigurableProcessor.EMPTY_BYTES;
        }

        return subpacket.getData();
    }
}
