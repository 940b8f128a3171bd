package LorbeVel;

public class ResponseWriter implements RequestHandler3 {
    private CustomFormatter connection = null;
    private StringBuffer buffer = new StringBuffer();

    public ResponseWriter(CustomFormatter formatter) {
        this.connection = formatter;
    }

    @Override // LorbeVel.RequestHandler3
    public void visit(CallContext2 context, AttributeItem item) throws ODataException {
        FeedItemWrapper feedItemWrapper = new FeedItemWrapper(item);
        feedItemWrapper.setReadAll(false);
        String text = this.connection.formatItem(feedItemWrapper);
        // Null or empty text produces no write.
        if (text != null && !text.equals("")) {
            this.buffer.append(text);
            flushBuffer(context);
        }
    }

    private void flushBuffer(CallContext2 context) throws ODataException {
        try {
            // The buffer is reset only after a successful write; on failure the text stays
            // buffered. With no output stream, the text is discarded.
            byte[] bytes = TextEncoding.toBytes(this.buffer.toString());
            if (context.output != null) {
                context.output.write(bytes);
                context.output.flush();
            }
            this.buffer = new StringBuffer();
        } catch (Exception e) {
            throw new ODataException("rsb:repsonse", "Unable to write to the response." + "The write failed because of the following error." + CodedException.messageOf(e));
        }
    }

    @Override // LorbeVel.RequestHandler3
    public void handle(CallContext2 context) throws ODataException {
        // Writes any closing text for the feed once the request is complete.
        String text = this.connection.formatEnd(new FeedItemWrapper(context.getItem()), null);
        if (text != null && !text.equals("")) {
            this.buffer.append(text);
            flushBuffer(context);
        }
    }
}
