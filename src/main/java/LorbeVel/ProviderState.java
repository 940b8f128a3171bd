package LorbeVel;

/**
 * State provider whose aggregation code is -5. createIfMissing chooses which state type a new slot
 * gets.
 */
public class ProviderState extends WindowFunctionBase {
    private boolean createIfMissing;

    public ProviderState(FunctionCall source, ColumnSpec column, QueryContext3 context,
            boolean createIfMissing) {
        super(source, column, context);
        this.createIfMissing = createIfMissing;
    }

    @Override
    public void prepare(String name, ConnectionPool first, ConnectionPool second,
            ConnectionPool third, boolean distinct) throws Exception {
        // Names are always registered unless a third pool is passed. Distinct and tracked
        // registration are added on top of that.
        if (third == null) {
            onMissingPrimaryKey(name);
        }
        if (distinct) {
            onNoForeignKeys(name);
        }
        if (getOwner().hasDetails()) {
            addDetails(name);
        }
    }

    @Override
    protected ValueBase valueAt(Target value, int size, boolean unused) {
        return (value.size() > size) ? ((ValueBase) value.getValue(size))
                : (createIfMissing ? new SimpleState() : new CounterState());
    }

    @Override
    protected Row finish(ValueBase value, Row aggState)
            throws Exception {
        // Expects the node to be a WindowedSelect and the value to be a CounterState; the
        // SimpleState created because createIfMissing is set (DENSE_RANK) is one too.
        WindowedSelect node = (WindowedSelect) getOwner();
        ((CounterState) value).track(node.getFrameWidth(),
                node.isOrdered(), getScope());
        return value;
    }

    @Override
    public int getKind() {
        return -5;
    }
}
