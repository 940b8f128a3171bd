package LorbeVel;

class TagReader
{
    public int sequenceNumber;
    public int minSize;
    public int maxSize;

    public TagReader()
    {
        sequenceNumber = 0;
        minSize = 0;
        maxSize = 0;
    }

    public void readFrom(DerReader derreader)
    {
        // Reads optional fields in order: INTEGER (2), then [0] (128), then [1] (129). A field
        // that is absent or out of order is skipped and stays 0.
        derreader.enter();
        if(derreader.hasElement() && derreader.getTag() == 2)
            sequenceNumber = derreader.readInt();
        if(derreader.hasElement() && derreader.getTag() == 128)
            minSize = derreader.readInt();
        if(derreader.hasElement() && derreader.getTag() == 129)
            maxSize = derreader.readInt();
        derreader.leave();
    }
}
