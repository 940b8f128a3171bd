package LorbeVel;

class IdCounter extends XmlResponseReader {
    private String targetId = "";
    private int matchCount = 0;

    public IdCounter(Object first, Object second) {
        super(first, second);
    }

    public void setId(String targetId) {
        this.targetId = targetId;
    }

    public boolean hasDuplicate() {
        // True only once more than one element carried the target id.
        return this.matchCount > 1;
    }

    @Override
    public void countIdAttributes(String first, String second, String third, boolean flag) {
        super.countIdAttributes(first, second, third, flag);

        for(int i = 0; i < this.getAttributes().size(); ++i) {
            XmlAttribute attribute = this.getAttributes().get(i);
            String name = attribute.getName();
            // Matches a plain "id" attribute or any prefixed ":id" attribute whose value equals
            // the target id.
            if((ByteUtil.matches("id", name) || name.endsWith(":id")) && ByteUtil.matches(this.targetId, attribute.getValue())) {
                ++this.matchCount;
            }
        }

    }
}
