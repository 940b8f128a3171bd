package LorbeVel;

/**
 * JSONTABLE of CROSS APPLY: the JSON document in a column of the source rows, read with
 * JsonSource. The row path ($.items, $.items[*], $['items'], $.items[0] or /json/items; the
 * document itself when none is given) selects the rows: each element of an array there, or the one value there otherwise. A
 * column is the member of the row of the same name (case ignored).
 */
class JsonTableFunction extends PathResultBase
{
    /** A step with an index: name[*] or name[n]. */
    private static final java.util.regex.Pattern INDEXED_STEP = java.util.regex.Pattern.compile("^(.*?)\\[(\\*|\\d+)\\]$");
    private JsonSource document;
    /** The path of the row element last selected. */
    private String selected;

    JsonTableFunction(ResultSet2 results, int index, JoinItem join) throws Exception
    {
        super(results, index, join);
    }

    /** The JsonSource path of a JSONPath-like row path; "/json" (the document) for none. */
    @Override
    protected String toRowPath(String path)
    {
        if (StringUtils.isNullOrEmpty(path) || path.trim().equals("$"))
        {
            return "/json";
        }
        String p = path.trim();
        if (p.startsWith("/"))
        {
            return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        }
        if (p.startsWith("$"))
        {
            p = p.substring(1);
        }
        StringBuilder sb = new StringBuilder("/json");
        for (String step : p.replace("['", ".").replace("']", "").split("\\."))
        {
            // name[*] is the array itself; name[n] (from 0) its element n, "/[n+1]" for JsonSource.
            java.util.regex.Matcher m = INDEXED_STEP.matcher(step);
            if (m.matches())
            {
                if (!m.group(1).isEmpty())
                {
                    sb.append('/').append(m.group(1));
                }
                if (!m.group(2).equals("*"))
                {
                    sb.append("/[").append(Integer.parseInt(m.group(2)) + 1).append(']');
                }
            }
            else if (!step.isEmpty())
            {
                sb.append('/').append(step);
            }
        }
        return sb.toString();
    }

    @Override
    protected void releaseDocument(boolean release) throws Exception
    {
        if (release)
        {
            this.document = null;
            this.selected = null;
        }
    }

    @Override
    protected boolean[] loadDocument(String text, String path)
    {
        this.document = new JsonSource();
        this.document.setSource(text);
        // An array at the row path gives a row per element; any other value is the one row.
        boolean array = this.document.selectPath(path) && this.document.getType() == 1;
        return new boolean[] { array };
    }

    @Override
    protected boolean selectElement(String path, int index)
    {
        if (this.document == null || !this.document.selectPath(path))
        {
            return false;
        }
        String element = this.document.getType() == 1 ? path + "/[" + (index + 1) + "]" : (index == 0 ? path : null);
        if (element == null || !this.document.selectPath(element))
        {
            return false;
        }
        this.selected = element;
        return true;
    }

    @Override
    protected String textAt(String path) throws Exception
    {
        if (this.document == null || !this.document.selectPath(path))
        {
            return null;
        }
        // JSON null is no value.
        return this.document.getType() == 5 ? null : this.document.getValue();
    }

    @Override
    protected int childCount()
    {
        return this.document != null && this.selected != null && this.document.selectPath(this.selected)
                ? this.document.getCount() : 0;
    }

    @Override
    protected String childName(int index)
    {
        return this.document != null && this.selected != null && this.document.selectPath(this.selected)
                ? this.document.getNameAt(index) : null;
    }

    /** The member of the selected row named name (case ignored); null when it has none. */
    @Override
    protected String columnValue(String name)
    {
        String row = this.selected;
        if (row == null)
        {
            return null;
        }
        try
        {
            // The member count of the row is read once, not before each member.
            int count = childCount();
            for (int i = 0; i < count; i++)
            {
                String member = childName(i);
                if (member != null && member.equalsIgnoreCase(name))
                {
                    return textAt(row + "/" + member);
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(StringUtils.getMessage(e), e);
        }
    }
}
