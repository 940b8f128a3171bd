package LorbeVel;

/**
 ** Record holding a format code, a file name, a modification time and
 ** the file data.
 **
 ** @see RecordBase
 **/

public class FileDataRecord
    extends
        RecordBase
{
    /**
     ** Format code of the data.
     **/
    private int              format;

    /**
     ** The filename stored in the record.
     **/
    private TextBuffer3 fileName = new TextBuffer3();

    private long             modifiedDate;

    /**
     ** Contents of the record.
     **/
    private TextBuffer3 data = new TextBuffer3();

    /**
     ** Default constructor.
     **/
    public FileDataRecord()
    {
        // Tag 11; format 0x62 and the current time are the defaults for a new record.
        this.setTag(11);
        this.format = 0x62;
        this.modifiedDate = RecordUtils.now();
    }

    /**
     ** Retrieve the format as integer value.
     **
     ** @return the format as an integer value.
     **/
    public int getFormat()
    {
        this.ensureLoaded();
        return this.format;
    }

    /**
     ** Set the format.
     **
     ** @param format the format of the file in integer form.
     **/
    public void setFormat(int format)
    {
        if (this.format != format)
        {
            this.format = format;
            this.markModified();
        }
    }

    /**
     ** Retrieves the filename from the record.
     **
     ** @return retrieved filename from the record.
     **/
    public String getFileName()
    {
        this.ensureLoaded();
        return this.fileName.getString();
    }

    /**
     ** Set filename in the record.
     **
     ** @param newName new filename.
     **/
    public void setFileName(String newName)
    {
        // An empty name always marks the record as modified, even when it was already empty.
        if (RecordUtils.isEmpty(newName) ||
            this.fileName.equalsString(newName) == false)
        {
            this.fileName.setString(newName);
            this.markModified();
        }
    }

    /**
     ** Get the modification date.
     **
     ** @return The modification date.
     **/
    public long getModifiedDate()
    {
        this.ensureLoaded();
        return this.modifiedDate;
    }

    /**
     ** Get the data of the record.
     **
     ** @return contents of the data in the record.
     **/
    public byte[] getData()
    {
        this.ensureLoaded();
        return this.data.getBytes();
    }

    /**
     ** Get the length of the data. Must use this in conjunction with the
     ** getData method.
     **
     ** @return the length of the given data.
     **/
    public int getDataLength()
    {
        this.ensureLoaded();
        return this.data.length();
    }

    /**
     ** Set the data with the given length.
     **
     ** @param data   data to set in buffer.
     ** @param length the length of the data.
     **/
    public void setData(byte[] data, int length)
    {
        // Data is always marked modified, even when it is unchanged.
        this.data.setBytes(data, length);
        this.markModified();
    }


    @Override
    public int headerSize()
    {
        return 0x02;
    }

    /**
     * One length byte at index 1 plus 4, so a byte value of 10 gives a length of 14.
     */
    public int readRecordLength(byte[] buffer)
    {
        // Get the data length
        int slen = (buffer[1]  & 0xFF);

        return slen + 4;
    }

    ///////////////////////////
    // RecordBase Abstracts //
    ///////////////////////////

    /**
     ** Write the record fields to the given buffer.
     **
     ** @param buffer buffer to write the fields to.
     **/
    @Override
    protected void writeBody(TextBuffer3 buffer)
        throws SshException
    {
        // Write Format
        this.writeInt(buffer, this.format, 1);

        // Write Filename
        if (fileName.length() <= 0)
        {
            // No filename specified
            this.writeInt(buffer, 0, 1);
        }
        else
        {
            // Convert filename to UTF-8
            this.writeInt(buffer,
                   StringUtil.toUtf8Bytes(
                        this.fileName.getString()).length,
                                     1);
            // The length byte counts UTF-8 bytes, so names longer than 255 bytes do not fit in it.
            this.writeString(buffer, this.fileName.getString());
        }

        // Write Modification Time
        this.writeLong(buffer, this.modifiedDate);

        // Write Data
        buffer.appendBytes(this.data.getBytes(), this.data.length());
    }

    /**
     ** Read the record fields.
     **
     ** @throws SshException
     **/
    @Override
    protected void readFields()
        throws SshException
    {
        // Get Format
        this.format = this.readInt(1);

        // Get Filename
        this.fileName.clear();
        this.readString(this.fileName,
               this.readInt(1));

        // Get Modification Time
        this.modifiedDate = this.readLong();

        // Get Data
        this.data.clear();
        // A length of -1 reads the rest of the record as data, so data must be the last field.
        this.readBytes(this.data, -1);
    }

    /**
     ** Called before reading the record.
     **
     ** @throws SshException
     **/
    @Override
    protected void beforeRead()
        throws SshException
    {
        this.offset = 0;
        this.recordLength = 0;

        // Read the record length, if any
        int len = 0;
        // A length of zero or less, or one above the 128 KiB limit passed here, leaves
        // recordLength at 0.
        if ((len = this.readLength(
            this.stream, 128 * 1024)) > 0)
        {
            this.recordLength = len;
        }
    }

    /**
     ** Called after writing is done.
     **
     ** @throws SshException
     **/
    @Override
    protected void afterWrite()
        throws SshException
    {
        this.writeLength(
            this.stream, this.recordLength);
        // Reset after writing so the next write starts from zero.
        this.recordLength = 0;
    }

    /**
     ** Print the record to the output buffer.
     **
     ** @return a String with the contents of the record.
     **/
    @Override
    public String toString()
    {
        // Call super to get the base information
        super.toString();

        // Print header information
        this.output.appendString("\r\n\tFormat: ");
        this.output.appendString(
                RecordUtils.formatName(this.getFormat()));
        this.output.appendString("\r\n\tFilename: ");
        this.output.appendString(this.getFileName());
        this.output.appendString("\r\n\tModification Date: ");
        RecordUtils.appendDate(this.getModifiedDate(),
                              "dd-MMM-yyyy HH:mm:ss",
                              this.output);

        // Print data
        this.output.appendString("\r\n\tData: ");
        if (this.hasKnownLength() == false &&
            this.isStreaming() == false)
        {
            // Formats 116 and 117 print as text and all others print as hex.
            if (this.getFormat() == 116 ||
                this.getFormat() == 117)
                RecordUtils.appendText(
                    this.output, this.getData(),
                    0, this.getDataLength());
            else
                RecordUtils.appendHex(this.getData(),
                    this.getDataLength(),
                    this.output);
        }
        else
        {
            // Streaming Data
            this.output.appendString("[Dynamic Data]");

            // Check for length
            if (this.hasKnownLength() == true)
            {
                this.output.appendString(", len = ");
                this.output.appendValue(this.getStreamLength());
            }
        }

        return this.output.getString();
    }
}
