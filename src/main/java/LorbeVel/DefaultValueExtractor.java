package LorbeVel;

/**
 * The extractor used when a script names none: the first value found under the given paths, in
 * order; with no paths, the whole item in its text form.
 */
class DefaultValueExtractor implements ValueExtractor
{
    @Override
    public String extract(Parameters props, String[] paths) throws ODataException
    {
        if (paths == null || paths.length == 0) {
            return props.toString();
        }
        for (String path : paths) {
            String value = props.getValue(path);
            if (value != null) {
                return value;
            }
        }
        return "";
    }
}
