package LorbeVel;

/**
 * Write error code and reason text to the buffer
 */
class ErrorStateWriter
{
    private int reasonCode;

    private String reasonText;

    public ErrorStateWriter()
    {
        reset();
    }

    public void reset()
    {
        reasonCode = 0;
        reasonText = "";
    }

    public void setReasonCode(int code)
    {
        reasonCode = code;
    }

    public void setReasonText(String text)
    {
        this.reasonText = text;
    }

    /**
     * Code 0 is written as "00" with an empty reason. Protocol 3 adds the reason with a 3-digit
     * length and a field end, protocol 0 adds no terminator, and all other protocols add the field
     * end only.
     */
    public void writeTo(MessageBuffer buffer, int protocol)
    {
        String res = reasonCode == 0 ? "00" : ReasonCodes.formatCode(reasonCode);

        if (protocol == 3)
        {
            byte[] text =  TextEncoding.toBytes(reasonCode == 0 ? "" : ReasonCodes.formatReason(reasonCode, reasonText));

            buffer.writeVarchar("F");
            buffer.writeVarchar(res);
            // The length is the encoded byte count, not the character count, so multibyte text
            // yields a larger number.
            buffer.writeFixedNumber(text.length, 3, "ESID reason");
            buffer.write(text);
            buffer.writeByte(ProtocolConstants.FIELD_END);
        }
        else if (protocol == 0)
        {
            buffer.writeVarchar("F");
            buffer.writeVarchar(res);
        }
        else
        {
            buffer.writeVarchar("F");
            buffer.writeVarchar(res);
            buffer.writeByte(ProtocolConstants.FIELD_END);
        }
    }
}
