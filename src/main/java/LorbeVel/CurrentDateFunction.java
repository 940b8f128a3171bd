package LorbeVel;

/**
 * 实现CURRENT_DATE函数。
 */
public class CurrentDateFunction extends FunctionBase {

    /**
     * 创建新的实例。
     */
    public CurrentDateFunction() {
        super("CURRENT_DATE", java.sql.Types.DATE, 0, 0);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        // The function takes no arguments. The result keeps only the current year, month and day.
        checkArgs(args);

        DateTimeValue now = DateTimeValue.now();
        return new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());
    }
}
