package LorbeVel;

/**
 * A tagged value that holds either a string, choice 0, or a long, choice 1.
 */
class TypedParam extends BaseStats
{
    public TypedParam()
    {
        setTag(makeTag(41L));
        // 192 sets the top two bits of the tag-class byte.
        setTagClass(192);
    }
    
    public void putString(String value)
    { setChoice(encodeString(value), 0); }
    
    public void putLong(long value)
    { setChoice(encodeLong(value), 1); }
}
