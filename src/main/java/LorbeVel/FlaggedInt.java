package LorbeVel;

/**
 * Holder for an int value with a mutable boolean flag that starts out false.
 */
class FlaggedInt
{
    int value;
    boolean flag = false;

    FlaggedInt(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public boolean isFlag()
    {
        return this.flag;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }
}
