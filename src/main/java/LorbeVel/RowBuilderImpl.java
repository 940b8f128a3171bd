package LorbeVel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A RowBuilder that keeps the values in the order they were first put.
 */
class RowBuilderImpl implements RowBuilder {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    @Override
    public RowBuilder put(String name, String value) {
        values.put(name, value);
        return this;
    }

    @Override
    public Parameters build() throws ODataException {
        ConnectionProperties row = ConfigFactory.createEmpty();
        for (Map.Entry<String, String> value : values.entrySet())
            row.put(value.getKey(), value.getValue());
        return row;
    }
}
