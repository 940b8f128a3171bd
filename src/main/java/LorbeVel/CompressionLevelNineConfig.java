package LorbeVel;

class CompressionLevelNineConfig extends TypedValue2
{
    public CompressionLevelNineConfig()
    {
        setTypeWithFlag(9, 6, false);
        this.indent = 3;
    }
}
