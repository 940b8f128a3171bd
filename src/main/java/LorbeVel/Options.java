package LorbeVel;

import java.util.ArrayList;

/**
 * Immutable once built, but names() returns the live list, which callers can modify.
 */
public class Options {
    /**
     * All flags off, with an empty name list.
     */
    public static final Options DEFAULT = Options.newBuilder()
            .setFlagA(false)
            .setFlagB(false)
            .setFlagC(false)
            .build();

    private final boolean flagA;
    private final ArrayList<String> names;
    private final boolean flagB;
    private final boolean flagC;

    private Options(boolean flagA, boolean flagB, boolean flagC, ArrayList<String> names) {
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        // A null list becomes an empty list, so names() never returns null.
        this.names = names != null ? names : new ArrayList<>();
    }

    public boolean isFlagA() {
        return flagA;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public ArrayList<String> names() {
        return names;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public  static final class Builder {
        private boolean flagA = false;
        private boolean flagB = false;
        private boolean flagC = false;
        /**
         * Never set by the builder, so build always passes null.
         */
        private ArrayList<String> names;

        public Builder setFlagA(boolean value) {
            flagA = value;
            return this;
        }

        public Builder setFlagB(boolean value) {
            flagB = value;
            return this;
        }

        public Builder setFlagC(boolean value) {
            flagC = value;
            // Turning C on also turns B on, but turning C off leaves B as it is. Setting B to
            // false after C still clears B.
            if (value) flagB = true; // C implies B
            return this;
        }

        public Options build() {
            return new Options(flagA, flagB, flagC, names);
        }
    }
}
