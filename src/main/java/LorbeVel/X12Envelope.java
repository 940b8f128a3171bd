package LorbeVel;

/**
 * Handler for an envelope of IXS/TXS/TXE/IXE segments. Groups, components, repetitions, a release
 * char, trailer counts and control-number checks are all turned off.
 */
class X12Envelope extends FormatHandler
{
    private DataSection ixsDefinition = new DataSection();
    private DataSection txsDefinition = new DataSection();
    private DataSection txeDefinition = new DataSection();
    private DataSection ixeDefinition = new DataSection();

    public X12Envelope()
    {
        initNames();
        initSegments();
    }

    @Override
    public void reset()
    {
        super.reset();
    }

    @Override
    public int getFormatType()
    {
        return 4;
    }

    @Override
    public void configureDelimiters(DelimiterSet delimiters)
    {
        // All delimiters are cleared to char 0.
        delimiters.setSegmentTerminator((char)0);
        delimiters.setSegmentSuffix((char)0);
        delimiters.setElementSeparator((char)0);
        delimiters.setComponentSeparator((char)0);
        delimiters.setReleaseChar((char)0);
    }

    @Override
    public String getSenderId(Segment function)
    {
        return "";
    }

    @Override
    public String getReceiverId(Segment s)
    {
        return "";
    }

    @Override
    public String getTransactionControlNumber(Segment s)
    {
        // Element 2 holds the control number, matching the TXS field order Type, Version, CtrlNum.
        return s.getElementValue(2);
    }

    @Override
    public String getGroupControlNumber(Segment s)
    {
        return "";
    }

    @Override
    public String getMessageName(Segment s)
    {
        return s.getElement(0).getValue();
    }

    /**
     * TXS sets the current version and TXE clears it.
     */
    @Override
    public void parseElements(Segment s)
    {
        if (Strings.equalsIgnoreCase(s.getTag(), "TXE"))
        {
            setVersion("");
        }
        else if (("IXS".equals(s.getTag())) || ("TXE".equals(s.getTag())))
        {
        }
        else
        {
            DataSection def = s.getDefinition();

            // a single unsplit element is cut into the definition's fixed-width fields
            if ((def != null) && (s.getElementCount() == 1) && (def.getEntryCount() > 1))
            {
                String f = s.getElement(0).getRawValue();

                for (int i = 0; i < def.getEntryCount(); i++)
                {
                    ElementDefinition fd = (ElementDefinition)def.getEntry(i);

                    if (s.getElementCount() == i)
                    {
                        DataElement fp = new DataElement();
                        fp.setDefinition(fd);
                        s.addElement(fp);
                    }

                    DataElement fieldData = s.getElement(i);
                    String textValue;

                    if (f.length() > fd.getLength())
                    {
                        textValue = f.substring(0, fd.getLength());
                        f = f.substring(fd.getLength());
                    }
                    else
                    {
                        StringBuilder val = new StringBuilder(f);
                        pad(fd.getLength() - f.length(), ' ', val);
                        textValue = val.toString();
                        f = "";
                    }

                    fieldData.setValue(textValue);
                }
            }

            if ("TXS".equals(s.getTag()))
            {
                setVersion(s.getElement(1).getValue());
            }
        }
    }

    @Override
    public boolean hasGroups()
    {
        return false;
    }

    @Override
    public boolean hasComponents()
    {
        return false;
    }

    @Override
    public boolean hasRepetitions()
    {
        return false;
    }

    @Override
    public boolean hasReleaseChar()
    {
        return false;
    }

    @Override
    public boolean requiresTrailerCounts()
    {
        return false;
    }

    @Override
    public boolean validatesControlNumbers()
    {
        return false;
    }

    @Override
    public int getEnvelopeLevels()
    {
        return 3;
    }

    @Override
    public Segment parseSegment(InputSource source, String ea)
        throws SshException
    {
        return null;
    }

    @Override
    public DataSection findSection(String tag)
    {
        if ("IXS".equals(tag))
        {
            return this.ixsDefinition;
        }
        if ("TXS".equals(tag))
        {
            return this.txsDefinition;
        }
        if ("TXE".equals(tag))
        {
            return this.txeDefinition;
        }
        if ("IXE".equals(tag))
        {
            return this.ixeDefinition;
        }

        return null;
    }

    @Override
    public String getSegmentSuffix()
    {
        return "";
    }

    @Override
    public void writeInterchangeHeader(Segment s)
    {
        s.setDefinition(this.ixsDefinition);
    }

    @Override
    public void writeGroupHeader(Segment s)
    {
    }

    @Override
    public void writeTransactionHeader(TransactionSet t, String messageType, Segment s)
    {
        if (s.getElementCount() == 1)
        {
            DataElement values = s.getElement(0);
            String version = "";
            String dataValue = values.getRawValue();
            int seg_start;

            // Leading CR/LF characters are skipped before the fixed offsets are read.
            for (seg_start = 0; (seg_start < dataValue.length()) && ((dataValue.charAt(seg_start) == '\r') || (dataValue.charAt(seg_start) == '\n')); seg_start++);
            if (seg_start >= 0)
                if ((dataValue.length() >= seg_start + 3 + 2)
)                {
                    setVersion(dataValue.substring(seg_start + 3, seg_start + 3 + 2));

                    if ((dataValue.length() >= seg_start + 33)
)                        version = dataValue.substring(seg_start + 28, seg_start + 28 + 5);
                    else {
                        version = "";
                    }

                }

            s.setElementValue(0, messageType);
            s.setElementValue(1, getVersion());
            s.setElementValue(2, version);
        }
        else
        {
            s.setDefinition(this.txsDefinition);
        }

        this.txsDefinition.attachTo(t);
    }

    @Override
    public void writeTransactionTrailer(TransactionSet t, Segment txe, Segment pp, int isLast)
    {
        txe.setDefinition(this.txeDefinition);
    }

    @Override
    public void writeInterchangeTrailer(Segment container, Segment iea, int isLast)
    {
        iea.setDefinition(this.ixeDefinition);
    }

    @Override
    public void writeGroupTrailer(Segment s, Segment trailer, int count)
    {
    
    }

    private void initNames()
    {
        // Empty entries fill the slots this format does not use.
        this.segmentNames = new String[] { "IXS", "", "TXS", "TXE", "", "IXE" };
    }

    private void initSegments()
    {
        this.ixsDefinition.reset();
        this.txsDefinition.reset();
        this.txeDefinition.reset();
        this.ixeDefinition.reset();

        initSegment("IXS", this.ixsDefinition);
        initSegment("TXS", this.txsDefinition);
        initSegment("TXE", this.txeDefinition);
        initSegment("IXE", this.ixeDefinition);
    }

    private void initSegment(String segment, DataSection fs)
    {
        ((ElementTableImpl)fs).setTag(segment);
        fs.setText(segment);

        if ("TXS".equals(segment))
        {
            // TXS holds fixed-width fields of 3, 2 and 5 characters.
            fs.addSizedFlaggedNamed("Type", 4, 3, 3, true, "Message Type");
            fs.addSizedFlaggedNamed("Version", 4, 2, 2, true, "Version Number");
            fs.addSizedFlaggedNamed("CtrlNum", 4, 5, 5, true, "Control Number");
        }
        else if ("TXE".equals(segment))
        {
            fs.addSizedFlaggedNamed("", 4, 1, 10, false, "Number of Included Segments");
            fs.addSizedFlaggedNamed("", 4, 1, 5, false, "Number of Included Functional Groups");
        }
    }
}
