package LorbeVel;

class ConfigDefaults extends TypedValue2 {
    public ConfigDefaults() {
        // Fixed type settings and an indent of 3 apply to every instance.
        this.setTypeWithFlag(25, 5, false);
        this.indent = 3;
    }
}
