package LorbeVel;

import java.util.ArrayDeque;
import java.util.LinkedList;

/**
 * A row buffer for large row sets: the first rows (up to the buffer size) are kept in memory and
 * the rest are written to disk runs through the codec, then read back in the order they were
 * added. Rows added after reading from disk began go to a new run, read after the current one.
 */
class DiskRowBuffer implements ExecRowBuffer
{
    private final ValueCodec codec;
    private final ExternalSorter store;
    private final int bufferSize;

    private final ArrayDeque<Target> memory = new ArrayDeque<Target>();
    /** Finished runs waiting to be read, each with the number of rows it holds. */
    private final LinkedList<DataReader> runs = new LinkedList<DataReader>();
    private final LinkedList<Integer> runSizes = new LinkedList<Integer>();
    private ValueWriter writer;
    private int writerRows;
    private DataReader reader;
    private int readerRows;
    private int count;

    public DiskRowBuffer(ValueCodec codec, ExternalSorter store, int bufferSize)
    {
        this.codec = codec;
        this.store = store;
        this.bufferSize = bufferSize;
    }

    @Override
    public void addRow(Target row) throws Exception
    {
        // Rows stay in memory while nothing was spilled yet and there is room; once a row went to
        // disk every later row follows it there, so the order is kept.
        if (writer == null && runs.isEmpty() && reader == null && memory.size() < bufferSize)
        {
            memory.add(row);
        }
        else
        {
            if (writer == null)
            {
                writer = store.createRun();
                writerRows = 0;
            }
            codec.writeTarget(writer, row);
            writerRows++;
        }
        count++;
    }

    @Override
    public Target nextRow() throws Exception
    {
        if (!memory.isEmpty())
        {
            count--;
            return memory.poll();
        }
        while (reader == null || readerRows == 0)
        {
            if (reader != null)
            {
                reader.close();
                reader = null;
            }
            if (runs.isEmpty())
            {
                if (writer == null)
                    return null;
                // The run being written is finished so its rows can be read.
                runs.add(store.finishRun(writer));
                runSizes.add(writerRows);
                writer = null;
            }
            reader = runs.poll();
            readerRows = runSizes.poll();
        }
        readerRows--;
        count--;
        return codec.readTarget(reader);
    }

    @Override
    public int getRowCount()
    {
        return count;
    }
}
