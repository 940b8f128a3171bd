package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes a user defined views file in the form ViewDefinitionReader reads: the views given to
 * write, in order, are written to the file when the writer is closed.
 */
class ViewDefinitionWriter
{
    private final String path;
    private StringBuilder out;

    ViewDefinitionWriter(String path)
    {
        this.path = path;
    }

    void open()
    {
        out = new StringBuilder("{");
    }

    void write(String name, String query)
    {
        out.append(out.length() > 1 ? ",\n" : "\n");
        out.append("  \"").append(JsonEscaper.escape(name)).append("\": {\n");
        out.append("    \"query\": \"").append(JsonEscaper.escape(query == null ? "" : query)).append("\"\n  }");
    }

    void close() throws Exception
    {
        out.append("\n}\n");
        Files.write(Paths.get(path), out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
