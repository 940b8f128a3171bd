package LorbeVel;

public class QueryCommand extends Node {
    private String commandText;

    public QueryCommand(ConnectionContext p) {
        super(p);
    }

    public String getCommandText() {
        return commandText;
    }

    @Override
    public void execute(final NodeVisitor2 v) throws Exception {
    }

    public QueryCommand(final ConnectionWrapper3 stream, final ConnectionContext p) throws Exception {
        super(p);
        // skip the leading token; an optional QUERY keyword precedes the command text
        stream.getFirstItem();
        ColumnSet next = stream.getFirstItem();
        if (next.matches("QUERY")) {
            next = stream.getFirstItem();
            commandText = next.value;
        } else {
            commandText = next.value;
        }
    }

    @Override
    public Object clone() {
        // Built without a context; copyFrom copies the fields over.
        QueryCommand ccs = new QueryCommand(null);
        ccs.copyFrom(this);
        return ccs;
    }

    @Override
    protected void copyFrom(Node n) {
        super.copyFrom(n);
        QueryCommand s = (QueryCommand) n;
        commandText = s.commandText;
    }


}
