package LorbeVel;

/**
 ** This interface needs to be implemented in order to get notifications when
 ** traversing query nodes depth-first.
 **/
interface NodeVisitor3
{
    /**
     ** Visit row node.
     **
     ** @param node RowNode to visit.
     **/
    public void visitRow(RowNode node);

    /**
     ** Visit cursor node.
     **
     ** @param node CursorNode to visit.
     **/
    public void visitCursor(CursorNode node);

    /**
     ** Visit field node.
     **
     ** @param node FieldNode to visit.
     **/
    public void visitField(FieldNode node);

    /**
     ** Leave field node.
     **
     ** @param node FieldNode being left.
     **/
    public void leaveField(FieldNode node);

    /**
     ** Visit table.
     **
     ** @param node TableDescriptor to visit.
     **/
    public void visitTable(TableDescriptor node);

    /**
     ** Describe a row node.
     **
     ** @param node The RowNode to describe.
     **
     ** @return The text for this row node.
     **/
    public String describeRow(RowNode node);

    /**
     ** Add group.
     **
     ** @param group Grouped fields.
     **/
    public void visitGroup(NamedGroup group);

    /**
     ** Leave group.
     **
     ** @param group Grouped fields.
     **/
    public void leaveGroup(NamedGroup group);
}
