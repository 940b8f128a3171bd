package LorbeVel;

public class TextNode extends Node {
    private String text;

    public TextNode(BaseSqlTransformer info) {
        super(info);
    }

    /**
     * Takes all remaining text from the tokenizer's count to the end, trimmed. The index is then
     * moved past it, so nothing is left to tokenize.
     */
    public TextNode(Tokenizer tokenizer, BaseSqlTransformer info) throws Exception {
        super(info);
        String sql = tokenizer.getPath();
        int start = tokenizer.getCount();
        String part = sql.substring(start);

        this.text = part.trim();

        tokenizer.setIndex(tokenizer.getCount() + part.length());
    }

    @Override
    public void execute(NodeVisitor2 transformer) throws Exception {
    }

    @Override
    public Object clone() {
        // The info is null here; copyFrom supplies the state, including text.
        TextNode inst = new TextNode(null);
        inst.copyFrom(this);
        return inst;
    }

    @Override
    protected void copyFrom(AbstractDatabaseCatalog source) {
        super.copyFrom(source);
        text = ((TextNode) source).text;
    }

    public String getText() {
        return text;
    }
}
