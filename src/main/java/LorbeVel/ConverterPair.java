package LorbeVel;

/**
 * Display formats values. Storage and source each parse text from their side. Both parse paths get
 * the same mode and flags.
 */
class ConverterPair {
    private final ValueConverter display;
    private final ValueConverter source;
    private final ValueConverter storage;
    private final int mode;
    private final int flags;

    public ConverterPair(ValueConverter display, ValueConverter source, ValueConverter storage, int mode, int flags) {
        this.display = display;
        this.source = source;
        this.storage = storage;
        this.mode = mode;
        this.flags = flags;
    }

    /**
     * format the value using the display converter
     *
     * @param object
     * @return String formatted value
     */
    public String format(Object object) throws Exception {
        return display.format(object);

    }

    /**
     * parse the value using the storage converter
     *
     * @param value
     * @return object parsed value
     * @throws Exception
     */
    public Object parse(String value) throws Exception {
        return storage.convert((Object) value, mode, flags);
    }

    /**
     * parse the value using the storage converter and return the formatted value of the result using display converter.
     * @param value
     * @return String formatted value
     * @throws Exception
     */
    public String normalize(String value) throws Exception {
        // Round trip: storage parse, then display format, so the result is always in display form.
        return format(parse(value));
    }

    /**
     * parse the value using the source converter
     * @param value
     * @return Object parsed value
     * @throws Exception
     */
    public Object fromSource(String value) throws Exception {
        return source.convert((Object) value, mode, flags);
    }

    /**
     * parse the value using the source converter and return the formatted value of the result using display converter.
     * @param value
     * @return String formatted value
     * @throws Exception
     */
    public String convertSource(String value) throws Exception {
        return format(fromSource(value));
    }
}
