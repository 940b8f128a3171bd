package LorbeVel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Walks a BulkTable's parameter rows one at a time; position starts at -1, so nextEntry must be
 * called before the first getValue.
 */
final class EntryEnumerator extends Cursor2
{
    private List<Parameters> entries;
    private InputStream stream;
    private HashMap nameIndex;
    private int count;
    private String[] entryNames;
    private String[] extraNames;
    private Parameters current;
    private int streamIndex;
    private int position;

    public EntryEnumerator(BulkTable table)
    {
        this.count = 0;
        this.position = -1;

        // A null table leaves count at 0, so nextEntry returns false at once and indexOf returns
        // -1.
        if (table != null)
        {
            this.nameIndex = table.getNameIndex();
            this.entries = table.getParameters();
            this.count = this.entries.size();

            ArrayList<String> extraNamesList = table.getExtraNames();
            if (extraNamesList != null && extraNamesList.size() > 0)
                this.extraNames = extraNamesList.toArray(new String[extraNamesList.size()]);

            ColumnSpec[] columns = table.getColumns();
            int length = columns.length;
            this.entryNames = new String[length];
            for (int i = 0; i < length; i++)
                this.entryNames[i] = columns[i].getColumn();

            this.streamIndex = -1;
        }
    }

    /**
     * Tries the exact name first, then its lower-case form, so keys in nameIndex are expected in
     * lower case for case-insensitive matches.
     */
    @Override
    public int indexOf(String s)
    {
        if (this.nameIndex == null)
            return -1;

        if (this.nameIndex.containsKey(s))
            return ((Integer) this.nameIndex.get(s)).intValue();

        String lower = s.toLowerCase();

        if (this.nameIndex.containsKey(lower))
            return ((Integer) this.nameIndex.get(lower)).intValue();

        return -1;
    }

    /**
     * Moving to a new row closes any stream left open from the previous one.
     */
    @Override
    public boolean nextEntry()
    {
        this.position++;

        if (this.position < this.count)
        {
            this.current = this.entries.get(this.position);
            this.closeStream();

            return true;
        }

        return false;
    }

    /**
     * Returns null when the table had no extra names, not an empty array.
     */
    @Override
    public String[] getNames()
    {
        return this.extraNames;
    }

    /**
     * A stored value equal to the null marker comes back as a real null.
     */
    @Override
    public String getValue(int colIdx) throws ODataException
    {
        if (this.current != null)
        {
            String val = this.current.getValueAt(colIdx);

            if (EnvironmentContext.nullMarker.equals(val))
                return null;

            return val;
        }

        return null;
    }

    /**
     * Clears the table references; calling nextEntry after close throws once position is below the
     * old count.
     */
    @Override
    public void close() throws ODataException
    {
        nameIndex = null;
        entries = null;
        closeStream();
    }

    private void closeStream()
    {
        if (this.stream != null)
        {
            try
            {
                this.stream.close();
            }
            catch (Exception ignored)
            {
            }

            this.stream = null;
            this.streamIndex = -1;
        }
    }
}
