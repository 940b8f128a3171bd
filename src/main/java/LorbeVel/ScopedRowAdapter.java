package LorbeVel;

class ScopedRowAdapter extends HttpComponent {

    private FileTransferHandler context;
    private RowBuffer rowBuffer;
    private TextBuffer3 keyBuffer;
     
    /**
     * 构造。
     */
    public ScopedRowAdapter(Object inner, Object scope, FileTransferHandler context) {
        // Passes the inner object and scope on to the base. The buffers are created fresh for each
        // adapter.
        super(inner, scope);
        this.rowBuffer = new RowBuffer();
        this.keyBuffer = new TextBuffer3();
        this.context = context;
    }
}
