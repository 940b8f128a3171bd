package LorbeVel;

/**
 * Fixed setting: type 24 with flag value 1, indent 3.
 */
class ScaleSettings extends TypedValue2
{
    public ScaleSettings() {
        setTypeWithFlag(24, 1, false);
        this.indent = 3;
    }
}
