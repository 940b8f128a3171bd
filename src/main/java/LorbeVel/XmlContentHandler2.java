package LorbeVel;

/**
 * Output handler that sends values and text to an XML writer created in openSource; calling others
 * first fails with a null writer.
 */
public class XmlContentHandler2 extends OutputHandler implements ParameterValidator {
    public XmlWriterBase writer;

    public XmlContentHandler2() {
    }

    public XmlContentHandler2(ConfigSession session) throws ODataException {
        super(session);
    }

    @Override
    public void writeString(String value) {
        writer.writeRaw(value);
    }

    @Override
    public void openSource(ConfigSession session) throws ODataException {
        writer = new XmlWriterBase(session);
        loadOptions(session);
    }

    @Override
    public void writeValue(Object object) {
        if (object == null) return;
        if (object instanceof ParameterValidator == false) return;

        ParameterValidator valid = (ParameterValidator) object;
        writer.addValidator(valid);
    }

    @Override
    public void start() throws ODataException {
        repeatElementPaths.addAll(subRepeatElements);

        writer.setAggregateNames(aggregateNames);
        writer.setElements(elementNames);

        // With one repeat path the writer gets that path alone, otherwise the whole list.
        if (repeatElementPaths.size() == 1) writer.setElements(repeatElementPaths.get(0));
        else writer.setElements(repeatElementPaths);
    }

    @Override
    public void writeChars(char[] ch, int start, int length) throws Exception {
        writer.appendText(new String(ch, start, length));
    }

    @Override
    public void finish() throws ODataException {
        // Safe to call before openSource, since close is skipped when no writer exists.
        if (writer != null) writer.close();
    }

    @Override
    public void onCommand(ConfigSession session) throws ODataException {
        depth++;
        session.save();
    }
}
