package LorbeVel;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps the rows a reader sends it, in order. A row sent one at a time lives in the session's
 * settings, which the reader refills for the next row, so it is kept as a copy; rows sent in a
 * batch are separate rows already.
 */
class ResultCollector implements TokenHandler
{
    private final Vector<Parameters> rows = new Vector<Parameters>();

    @Override
    public void onCommand(ConfigSession context) throws ODataException
    {
        Parameters row = context.getRootConfig();
        row.copyFrom(context.getSettings());
        this.rows.add(row);
    }

    @Override
    public void onMessages(ArrayList<Parameters> messages) throws ODataException
    {
        this.rows.addAll(messages);
    }

    public Vector<Parameters> getRows()
    {
        return this.rows;
    }
}
