package LorbeVel;

public class CurrentTimestampFunction extends AbstractFunction {
    public CurrentTimestampFunction() {
        // The numbers pass 93 and zero for both argument bounds, so no arguments are taken.
        super("CURRENT_TIMESTAMP", 93, 0, 0);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);
        return DateTimeValue.now();
    }
}
