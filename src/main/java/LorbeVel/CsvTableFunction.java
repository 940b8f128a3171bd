package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * CSVTABLE of CROSS APPLY: the CSV text in a column of the source rows, whose first record names
 * the columns; each further record is a row, and a column is the field under the header of the
 * same name (case ignored). Fields may be quoted with double quotes (a doubled quote inside stands
 * for one, and separators and line breaks inside quotes are text). The separator is the function's
 * second argument, a comma when none is given.
 */
class CsvTableFunction implements Handler
{
    private final ResultSet2 results;
    private final int index;
    private final JoinItem join;
    private boolean loaded;
    private String[] header;
    private List<String[]> records;
    private int position = -1;

    CsvTableFunction(ResultSet2 results, int index, JoinItem join)
    {
        this.results = results;
        this.index = index;
        this.join = join;
    }

    /** Enabling starts the rows again, read anew from the current source row. */
    @Override
    public void setEnabled(boolean enabled) throws Exception
    {
        if (enabled)
        {
            this.loaded = false;
        }
        this.position = -1;
    }

    @Override
    public boolean isEnabled() throws Exception
    {
        if (!this.loaded)
        {
            load();
        }
        if (this.records == null)
        {
            return false;
        }
        this.position++;
        return this.position < this.records.size();
    }

    @Override
    public String transform(String column) throws Exception
    {
        if (this.records == null || this.position < 0 || this.position >= this.records.size())
        {
            return null;
        }
        String[] record = this.records.get(this.position);
        for (int i = 0; i < this.header.length; i++)
        {
            if (this.header[i].equalsIgnoreCase(column))
            {
                return i < record.length ? record[i] : null;
            }
        }
        return null;
    }

    @Override
    public boolean accepts(JoinItem item)
    {
        return this.join == item;
    }

    private void load() throws Exception
    {
        // Marked loaded first, so a text that fails to read is not retried until re-enabled.
        this.loaded = true;
        this.header = null;
        this.records = null;
        Object value = this.results.getValue(this.index);
        String text = value == null ? null : value.toString();
        if (StringUtils.isNullOrEmpty(text))
        {
            return;
        }
        List<String[]> all = parse(text, separator());
        if (all.isEmpty())
        {
            return;
        }
        this.header = all.get(0);
        for (int i = 0; i < this.header.length; i++)
        {
            this.header[i] = this.header[i].trim();
        }
        this.records = all.subList(1, all.size());
    }

    private char separator() throws Exception
    {
        ColumnList<Expression2> args = this.join.getFunction().getArguments();
        String separator = args != null && args.size() > 1 ? args.get(1).getValue().asString(null) : null;
        return StringUtils.isNullOrEmpty(separator) ? ',' : separator.charAt(0);
    }

    /** The records of the text; a blank line is no record. */
    static List<String[]> parse(String text, char separator)
    {
        List<String[]> result = new ArrayList<String[]>();
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean blank = true;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (quoted)
            {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
                {
                    field.append('"');
                    i++;
                }
                else if (c == '"')
                {
                    quoted = false;
                }
                else
                {
                    field.append(c);
                }
            }
            else if (c == '"')
            {
                quoted = true;
                blank = false;
            }
            else if (c == separator)
            {
                fields.add(field.toString());
                field.setLength(0);
                blank = false;
            }
            else if (c == '\r' || c == '\n')
            {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                {
                    i++;
                }
                if (!blank || field.length() > 0)
                {
                    fields.add(field.toString());
                    result.add(fields.toArray(new String[fields.size()]));
                }
                fields.clear();
                field.setLength(0);
                blank = true;
            }
            else
            {
                field.append(c);
                blank = false;
            }
        }
        if (!blank || field.length() > 0)
        {
            fields.add(field.toString());
            result.add(fields.toArray(new String[fields.size()]));
        }
        return result;
    }
}
