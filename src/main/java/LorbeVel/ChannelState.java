package LorbeVel;

/**
 * Holds the collections and counters kept for one channel.
 */
class ChannelState
{

    /**
     * Initializes all of the collections to empty.
     */
    ChannelState()
    {
        // Every collection starts empty and the counters start at zero, so the lookup methods
        // return -1, 0 or false until data is added.
        settings = new SettingsData();
        histogram = new Histogram();
        counts = new IntKeyedList();
        depth = 0;
        bitstream = new IntegerList();
        timestamps = new LongList();
        closed = false;
        level = 0;
        frames = new ItemList();
        records = new ElementList();
        scratch = new IntegerList();
    }


    /**
     * @return The sum of the lengths of all {@link #frames}.
     */
    int totalFrameSize()
    {
        int theRetVal = 0;
        for (int i = 0; i < frames.size(); i++)
            theRetVal += frames.getItem(i).length;
        return theRetVal;
    }

    /**
     * Provides the index of the {@link #records} entry with the given id.
     *
     * @param id The id to search for.
     * @return The index, or <code>-1</code> if the entry is not found.
     */
    int indexOfId(int id)
    {
        // Linear scan; with duplicate ids the lowest index is returned.
        for (int i = 0; i < records.size(); i++)
            if (records.getItem(i).id == id)
                return i;

        return -1;
    }

    /**
     * Searches the {@link #timestamps} from the last one backwards for one whose index
     * is not referenced by any {@link #records} entry.
     *
     * @return That timestamp, or <code>0</code> if there is none.
     */
    long findEarliestNegative()
    {
        if (timestamps.isEmpty())
            return 0;

        // Scans from the newest timestamp; a timestamp's position in the list is compared with the
        // records' offset values.
        for (int j = timestamps.size() - 1; j >= 0; j--)
        {
            int i = indexOfOffset(j);
            if (i < 0)
                return timestamps.getLong(j);
        }

        return 0;
    }

    /**
     * Maps an offset to its {@link #records} index.
     *
     * @param offset The offset to search for.
     * @return The index, or <code>-1</code> if not found.
     */
    int indexOfOffset(int offset)
    {
        // Matches the offset field, not the id, so it differs from indexOfId.
        for (int i = 0; i < records.size(); i++)
            if (records.getItem(i).offset == offset)
                return i; //The entry is referenced

        return -1;
    }

    /**
     * @return Whether any of the {@link #frames} has the type 116459265.
     */
    boolean hasSpecialFrame()
    {
        // A null or empty frames list gives false.
        if (frames != null && frames.size() > 0)
            for (int i = 0, cnt = frames.size(); i < cnt; i++)
                if (frames.getItem(i).type == 116459265L)
                    return true;

        return false;
    }


    SettingsData settings;

    Histogram histogram;

    IntKeyedList counts;

    int depth;

    IntegerList bitstream;

    LongList timestamps;

    boolean closed;

    int level;

    ItemList frames;

    ElementList records;

    IntegerList scratch;

}
