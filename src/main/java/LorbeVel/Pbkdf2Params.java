package LorbeVel;

/**
 * Implements <c>CAsnPBKDF2Params ::= SEQUENCE</c>
 */
class Pbkdf2Params
{
    public byte[] salt;

    public PayloadBuffer saltAlgorithm;

    public int iterations;

    public int keyLength;

    public PayloadBuffer prfAlgorithm;

    public Pbkdf2Params()
    {
        salt = null;
        this.saltAlgorithm = new PayloadBuffer();
        iterations = 0;
        keyLength = -1;
        this.prfAlgorithm = new PayloadBuffer();
    }

    /**
     * Decode given DER stream.
     *
     * @param input DER stream to read from
     */
    public void readFrom(DerReader input)
    {
        input.beginSequence();
        int tag = input.peekTag();

        if (tag == 4)
        {
            salt = input.readOctetString();
        }
        else if (tag == 48)
        {
            saltAlgorithm.decode(input);
        }
        else
        {
            throw new SshException(446, "CAsnPBKDF2Params: parse failed");
        }

        iterations = input.readInteger();

        if (input.peekTag() == 2)
        {
            keyLength = input.readInteger();
        }

        if (input.peekTag() == 48)
        {
            prfAlgorithm.decode(input);
        }
        else
        {
            this.prfAlgorithm.algorithm = "";
            this.prfAlgorithm.parameters = null;
        }

        input.endSequence();
    }

    /**
     * Write out the DER encoding.
     *
     * @param output Output stream for the DER encoding
     */
    public void writeTo(DerWriter output)
    {
        output.beginSequence();

        if (salt != null)
        {
            output.writeOctetString(salt);
        }
        else
        {
            if (this.saltAlgorithm.algorithm.length() > 0)
            {
                saltAlgorithm.encode(output);
            }
            else
            {
                throw new SshException(446, "CAsnPBKDF2Params: build failed");
            }
        }

        output.writeInteger(iterations);

        if (keyLength >= 0)
        {
            output.writeInteger(keyLength);
        }

        if (this.prfAlgorithm.algorithm.length() != 0 && !this.prfAlgorithm.algorithm.equals(""))
        {
            prfAlgorithm.encode(output);
        }

        output.endSequence();
    }
}
