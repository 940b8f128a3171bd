package LorbeVel;

/**
 * Task statistics: counters and text buffers.
 */
public class Statistics implements Cloneable {

    private TextBuffer3 headerBuffer = new TextBuffer3();
    private TextBuffer3 valueBuffer = new TextBuffer3();
    private TextBuffer3 typeBuffer = new TextBuffer3();
    private TextBuffer3 formatBuffer = new TextBuffer3();

    private TextBuffer3 labelBuffer = new TextBuffer3();
    private TextBuffer3 scopeBuffer = new TextBuffer3();
    private TextBuffer3 pathBuffer = new TextBuffer3();

    private TextBuffer3 textBuffer = new TextBuffer3();
    private TextBuffer3 nameBuffer = new TextBuffer3();
    private TextBuffer3 keyBuffer = new TextBuffer3();
    private TextBuffer3 indexBuffer = new TextBuffer3();
    private TextBuffer3 extraBuffer = new TextBuffer3();

    // statistic variables
    private long count;
    private long bytesIn;
    private long bytesOut;
    private int errors;
    private long elapsed;

    /**
     * Creates instance.
     */
    public Statistics() {
        // The fields are already initialised by their declarations, so this call only sets the
        // same zero and empty values again.
        reset();
    }

    /**
     * Sets all counters to zero and clears all text buffers.
     */
    public void reset() {
        this.count = 0;
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.errors = 0;
        this.elapsed = 0;

        headerBuffer.clear();
        valueBuffer.clear();
        typeBuffer.clear();
        formatBuffer.clear();

        labelBuffer.clear();
        scopeBuffer.clear();
        pathBuffer.clear();

        textBuffer.clear();
        nameBuffer.clear();
        keyBuffer.clear();
        indexBuffer.clear();
        extraBuffer.clear();
    }

    public String  getLabel() {
        return labelBuffer.getText();
    }

    public String getScope() {
        return scopeBuffer.getText();
    }

    public String getName() {
        return nameBuffer.getText();
    }

    /**
     * A shallow clone: the copy shares the same TextBuffer3 objects, so clearing one instance's
     * buffers also clears the other's.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
