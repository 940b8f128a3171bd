package LorbeVel;

/**
 * Accumulates settings for one CliOption; every build(String) call clears them afterwards, so one
 * builder can be reused for several options.
 */
public class OptionBuilder {
    private String argName;
    private String longOpt;
    private String description;
    private boolean required;
    private int numberOfArgs = -1;
    private boolean optionalArg;

    /**
     * Restores the defaults that build() leaves behind. The description falls back to "arg", not
     * null, and the argument count to -1.
     */
    private void reset() {
        this.longOpt = null;
        this.description = "arg";
        this.argName = null;
        this.required = false;
        this.numberOfArgs = -1;
        this.optionalArg = false;
    }

    public OptionBuilder setArgName(String argName) {
        this.argName = argName;
        return this;
    }

    /**
     * Changes only the argument count; the required flag is left as it is.
     */
    public OptionBuilder setRequired() {
        this.numberOfArgs = 1;
        return this;
    }

    public OptionBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OptionBuilder setOptionalArg() {
        this.numberOfArgs = 1;
        this.optionalArg = true;
        return this;
    }

    public OptionBuilder setLongOpt(String longOpt) {
        this.longOpt = longOpt;
        return this;
    }

    /**
     * Needs argName set first. The option is then built with no short name, so argName is the only
     * identifier it gets.
     */
    public CliOption build() throws ODataException {
        if (this.argName == null) {
            throw new ODataException("OptionBuilder", OptionMessages.longOptionMissing);
        }
        return this.build(null);
    }

    public CliOption build(String shortName) throws ODataException {
        // At least one of the short name and argName must be non-empty. Otherwise there is nothing
        // to identify the option by.
        if (StringUtils.isNullOrEmpty(shortName) && StringUtils.isNullOrEmpty(this.argName)) {
            throw new ODataException("OptionBuilder", OptionMessages.bothOptionsMissing);
        }
        // The finally block resets the builder even if construction throws, so a failed build
        // never carries settings into the next one.
        try {
            CliOption cliOption = new CliOption(shortName, this.longOpt);
            cliOption.setLongName(this.argName);
            cliOption.setOptional(this.required);
            cliOption.setRequired(this.optionalArg);
            cliOption.setArgCount(this.numberOfArgs);
            cliOption.setArgName(this.description);
            return cliOption;
        }
        finally {
            this.reset();
        }
    }
}
