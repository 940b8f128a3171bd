package LorbeVel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a user defined views file: a JSON object of views by name, each an object whose "query"
 * member is the view's statement, as {"MyView": {"query": "SELECT * FROM Table"}}. A missing or
 * empty file has no views.
 */
class ViewDefinitionReader
{
    private final String path;
    private final List<String> names = new ArrayList<String>();
    private final List<String> queries = new ArrayList<String>();
    private int current = -1;
    private String text;
    private int pos;

    ViewDefinitionReader(String path)
    {
        this.path = path;
    }

    /** Reads the views of the file. */
    void open() throws Exception
    {
        File file = new File(path);
        if (!file.exists())
            return;
        text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        pos = 0;
        if (skipSpace() < 0)
            return;
        Object root = readValue();
        if (!(root instanceof Map))
            throw new Exception("The views file " + path + " is not a JSON object of views.");
        for (Map.Entry<?, ?> view : ((Map<?, ?>) root).entrySet())
        {
            Object query = view.getValue() instanceof Map ? ((Map<?, ?>) view.getValue()).get("query") : null;
            names.add((String) view.getKey());
            queries.add(query instanceof String ? (String) query : "");
        }
    }

    /** Moves to the next view; false when there are no more. */
    boolean next()
    {
        return ++current < names.size();
    }

    String getName()
    {
        return names.get(current);
    }

    String getQuery()
    {
        return queries.get(current);
    }

    /** Skips white space; the next character, or -1 at the end of the text. */
    private int skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    /** Steps over the character when it comes next. */
    private boolean consume(char c)
    {
        if (skipSpace() != c)
            return false;
        pos++;
        return true;
    }

    private void expect(char c) throws Exception
    {
        if (skipSpace() != c)
            throw new Exception("Expected '" + c + "' at position " + pos + " of the views file " + path + ".");
        pos++;
    }

    /** A JSON value: a Map for an object, a List for an array, a String, or the text of any other value. */
    private Object readValue() throws Exception
    {
        int c = skipSpace();
        if (c == '{')
        {
            Map<String, Object> members = new LinkedHashMap<String, Object>();
            pos++;
            if (consume('}'))
                return members;
            do
            {
                String name = readString();
                expect(':');
                members.put(name, readValue());
            }
            while (consume(','));
            expect('}');
            return members;
        }
        if (c == '[')
        {
            List<Object> items = new ArrayList<Object>();
            pos++;
            if (consume(']'))
                return items;
            do
            {
                items.add(readValue());
            }
            while (consume(','));
            expect(']');
            return items;
        }
        if (c == '"')
            return readString();
        int start = pos;
        while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
            pos++;
        if (start == pos)
            throw new Exception("Expected a value at position " + pos + " of the views file " + path + ".");
        return text.substring(start, pos);
    }

    private String readString() throws Exception
    {
        expect('"');
        StringBuilder value = new StringBuilder();
        while (pos < text.length())
        {
            char c = text.charAt(pos++);
            if (c == '"')
                return value.toString();
            if (c == '\\' && pos < text.length())
            {
                c = text.charAt(pos++);
                switch (c)
                {
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 't': c = '\t'; break;
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'u':
                    c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    pos += 4;
                    break;
                default: break;
                }
            }
            value.append(c);
        }
        throw new Exception("The views file " + path + " ends inside a string.");
    }
}
