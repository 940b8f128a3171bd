package LorbeVel;

import java.sql.Types;

public class LtrimFunction extends AbstractFunction
{
    public LtrimFunction()
    {
        // LTRIM takes exactly one argument, as the minimum and maximum counts are both 1.
        super("LTRIM", Types.VARCHAR, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args)
        throws Exception
    {
        checkArgs(args);
        // A null argument is converted with a null default before it is trimmed.
        return StringUtils.trimLeft(FormatUtil.asString(args[0], (String) null));
    }
}
