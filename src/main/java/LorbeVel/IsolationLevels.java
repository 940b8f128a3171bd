package LorbeVel;

/**
 * Immutable pair of read and write levels; null input falls back to DEFAULT.
 */
public class IsolationLevels {
    public static final IsolationLevels DEFAULT = builder()
            .setReadLevel(Options.DEFAULT)
            .setWriteLevel(Options.DEFAULT)
            .build();

    private final Options readLevel;
    private final Options writeLevel;

    private IsolationLevels(Options readLevel, Options writeLevel) {
        this.readLevel = readLevel;
        this.writeLevel = writeLevel;
    }

    public Options getReadLevel() {
        return readLevel;
    }

    public Options getWriteLevel() {
        return writeLevel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Options readLevel = Options.DEFAULT;
        private Options writeLevel = Options.DEFAULT;

        public Builder setReadLevel(Options readLevel) {
            // Null is never stored, so getters never return null.
            this.readLevel = readLevel != null ? readLevel : Options.DEFAULT;
            return this;
        }

        public Builder setWriteLevel(Options writeLevel) {
            this.writeLevel = writeLevel != null ? writeLevel : Options.DEFAULT;
            return this;
        }

        public IsolationLevels build() {
            return new IsolationLevels(readLevel, writeLevel);
        }
    }
}
