package LorbeVel;

import java.util.HashMap;

/**
 * Receives output events by name; begin and finish bracket a unit of output, and execute, bind and
 * begin may throw.
 */
public interface ResultWriter {
    void execute(String name, String text, boolean enabled) throws Exception;

    void render(String name, String type, String text, boolean[] flags, StringBuilder out, OutputColumn[] columns, HashMap<String, String> attributes);

    void bind(String name, String key, Object value) throws Exception;

    void begin(String name) throws Exception;

    void finish() throws Exception;

    void report(String name, int count, boolean[] flags);
}
