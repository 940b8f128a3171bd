package LorbeVel;

/**
 * Positions and times use -1 to mean not yet set.
 */
public class TransferState implements Cloneable {
    private boolean initialized;
    private long minTime;
    private long lastTime;
    private long offset;
    private long count;
    private TextBuffer3 readStats = new TextBuffer3();
    private TextBuffer3 writeStats = new TextBuffer3();
    private TextBuffer3 otherStats = new TextBuffer3();

    public TransferState() {
        this.reset();
    }

    public void reset() {
        this.initialized = false;
        this.offset = -1L;
        this.count = -1L;
        this.minTime = -1L;
        this.lastTime = -1L;
        this.readStats.clear();
        this.writeStats.clear();
        this.otherStats.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
