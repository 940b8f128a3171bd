package LorbeVel;

/**
 * Receives the events of the JWT / JWS processors: errors (code and text), claims and headers
 * (name, value and type or position) and name/value texts.
 */
public interface LogSink4 {
    void writeEntry(String tagName, String className, int level);

    void writeCode(int level, String comment);

    void writeEntryAlt(String moduleName, String methodName, int line);

    void writeText(String tagName, String comment);

    void writeTextAlt(String tagName, String comment);
}
