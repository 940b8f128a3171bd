package LorbeVel;

class CodeState
{
    public CodeTable table = new CodeTable();
    /**
     * Room for 16 code values.
     */
    public int[] codes = new int[16];
}
