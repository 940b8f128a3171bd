package LorbeVel;

/**
 * Encapsulates the position on an entry in the page.
 */
class RecordCursor
{
    private PageBuffer store;
    /**
     * The entry's cells: the id at position, the pattern at position+1, and a long name pointer
     * starting at position+2.
     */
    int position;

    public RecordCursor(PageBuffer store, int position)
    {
        this.store = store;
        this.position = position;
    }

    /**
     * Copy this cursor
     *
     * @return Duplicate cursor on the same store and position
     */
    public RecordCursor duplicate()
    {
        // The copy shares the store but keeps its own position.
        return new RecordCursor(store, position);
    }

    /**
     * @return Entry id
     */
    public short getEntryId()
    {
        // The char/short casts keep all 16 bits, so a stored -1 reads back as -1.
        return (short)store.readChar(position);
    }

    /**
     * Set the entry identifier
     * @param entryId ordinal position of the entry
     */
    public void setEntryId(short entryId)
    {
        store.writeChar(position,(char) entryId);
    }

    /**
     * @return pattern number
     */
    public short getPattern()
    {
        return (short)store.readChar(position+1);
    }

    /**
     * Set the entry pattern
     * @param pattern number
     */
    public void setPattern(short pattern)
    {
        store.writeChar(position+1, (char) pattern);
    }

    /**
     * Add to the entry pattern
     * @param pattern delta
     */
    public void addShort(short pattern)
    {
        // The sum wraps as a short: 32767 plus 1 stores -32768.
        setPattern((short)(getPattern() + pattern));
    }

    /**
     * @return cursor on the name of the entry, or null if there is none.
     */
    public TextCursor getName()
    {
        // 0 means no name. The stored long is cut to int, so only pointers within int range come
        // back intact.
        int dataPage = (int) store.readLong(position+2);
        // No name stored.
        if (dataPage == 0)
        {
            return null;
        }

        //Point to the entry name
        return new TextCursor(store, dataPage);
    }

    /**
     * Set name of the entry.
     * @param name cursor on the name, or null for none
     */
    public void setName(TextCursor name)
    {
        // null is written as 0, the value getName reads as "no name".
        store.writeLong(position+2, name == null ? ( long ) 0 : name.getPosition());
    }

    /**
     * @return a RecordCursor2 on the same store and position
     */
    public RecordCursor2 asRecordCursor2()
    {
        // Another view of the same entry, with the same store and the current position.
        return new RecordCursor2(store, position);
    }
}
