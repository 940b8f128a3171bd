package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public final class JsonWriter {

    /**
     * Collects keys and texts as a flat list: key, value, key, value, in the order the parser
     * reports them. Only the last parser error is kept.
     */
    class ListCollector implements JsonEventHandler {

        private final List<String> items = new ArrayList<String>();

        private final StringBuilder text = new StringBuilder(100);

        private Exception error;

        public Exception getError() {
            return this.error;
        }

        private String currentKey;

        public List<String> getItems() {
            return this.items;
        }

        @Override
        public void onText(String chunk) {
            text.append(chunk);
        }

        @Override
        public void onStartDocument() {
        }

        @Override
        public void onEndElement(String token) {
            items.add(currentKey);
            items.add(text.toString());
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.error = new Exception(errorMessage);
        }

        @Override
        public void onDirective(String name) {
        }

        @Override
        public void onComment(String value) {
        }

        @Override
        public void onEndDocument() {
        }

        @Override
        public void onStartElement(String key) {
            currentKey = key;
            text.setLength(0);
        }

    }

    private StringBuilder buffer;

    private JsonSource parser;

    /**
     * Builds a flat JSON object of string pairs from the bag and skips null values. Returns null
     * for a null bag or when no pair is written. The buffer is reused, so one instance must not be
     * used from several threads at once.
     */
    public String toJson(ConnectionProperties inputData) throws Exception {
        if (inputData == null) {
            return null;
        }

        if (buffer == null) {
            buffer = new StringBuilder(100);
        } else {
            buffer.setLength(0);
        }

        buffer.append('{');

        String[] names = inputData.getNames();
        for (int i = 0; names != null && i < names.length; i++) {

            String thisName = names[i];
            String thisValue = inputData.getValue(thisName);

            if (thisValue != null) {
                // separate from any pair already written
                if (buffer.length() > 1) {
                    buffer.append(',');
                }

                // write to the buffer
                StringUtils.appendQuoted(thisName, true, buffer);
                buffer.append(':');
                StringUtils.appendQuoted(thisValue, true, buffer);
            }
        }

        if (buffer.length() > 1) {
            buffer.append('}');
            return buffer.toString();
        }

        return null;
    }

    /**
     * Parses the JSON into a flat list of keys and values. Returns null for null or empty input. A
     * reported parse error is thrown after parsing ends.
     */
    public List<String> parseList(String json) throws Exception {
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        // The parser is configured once and then reset for each later call. Events on brackets are
        // turned off, so only keyed elements show up.
        if (this.parser == null) {
            this.parser = new JsonSource();
            this.parser.setStrict(false);
            this.parser.applyConfig("CacheContent=false");
            this.parser.applyConfig("FireEventsOnBrackets=false");
            this.parser.applyConfig("StringProcessingOptions=3");
        } else {
            this.parser.reset();
        }

        ListCollector callback = new ListCollector();
        this.parser.setHandler(callback);
        this.parser.parse(json);

        Exception error = callback.getError();
        if (error != null) {
            throw error;
        }

        return callback.getItems();
    }
}
