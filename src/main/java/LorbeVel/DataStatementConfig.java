package LorbeVel;

/**
 * <p>Statement-level configuration options.</p>
 *
 */
public class DataStatementConfig {
    private final boolean ignoreKeyNotFoundExceptions;
    private final ErrorReporting reportMetadataExceptionMode;
    private final boolean queryPassThrough;
    private final int maxThreads;
    private final boolean timeoutSet;
    private final int timeout;
    private final boolean readOnly;

    private DataStatementConfig(Builder builder) {
        this.ignoreKeyNotFoundExceptions = builder.getIgnoreKeyNotFoundExceptions();
        this.reportMetadataExceptionMode = builder.getReportMetadataExceptionMode();
        this.queryPassThrough = builder.getQueryPassThrough();
        this.maxThreads = builder.getMaxThreads();
        this.timeoutSet = builder.isTimeoutSet();
        this.timeout = builder.getTimeout();
        this.readOnly = builder.readOnly;
    }

    /**
     * @return Whether the statement only reads and must change no data.
     */
    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * <p>Whether when a key is not found we throw a key-not-found exception
     * or whether we ignore it and return empty set of values.</p>
     *
     * @return Whether key-not-found exceptions should be ignored.
     */
    public boolean getIgnoreKeyNotFoundExceptions() {
        return this.ignoreKeyNotFoundExceptions;
    }

    /**
     * <p>Returns what to do with exceptions from metadata validation and
     * processing.</p>
     *
     * @return What to do with exceptions from metadata.
     */
    public ErrorReporting getReportMetadataExceptionMode() {
        return this.reportMetadataExceptionMode;
    }

    /**
     * <p>Whether queries will be passed through to an external source, or only
     * local data on this take will be queried.</p>
     *
     * @return Whether queries will be pass through.
     */
    public boolean getQueryPassThrough() {
        return this.queryPassThrough;
    }

    /**
     * @return Max number of threads to use to execute request.
     */
    public int getMaxThreads() {
        return this.maxThreads;
    }

    /**
     * @return true if timeout is set.
     */
    public boolean isTimeoutSet() {
        return this.timeoutSet;
    }

    /**
     * @return the timeout if set, otherwise the given default.
     */
    public int timeoutOrDefault(int timeout) {
        // Returns the given default only when no Timeout string parsed. A Timeout of "0" counts as
        // set and returns 0.
        return this.timeoutSet ? this.timeout : timeout;
    }

    /**
     * @return Create a new Builder for instantiating a DataStatementConfig from the current one.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        String res = "DataStatementConfig{";
        res += "ignoreKeyNotFoundExceptions=" + this.ignoreKeyNotFoundExceptions;
        res += ", reportMetadataExceptionMode=" + this.reportMetadataExceptionMode;
        res += ", queryPassThrough=" + this.queryPassThrough;
        res += ", maxThreads=" + this.maxThreads;
        res += ", timeout=" + (this.timeoutSet ? ("" + this.timeout) : "not set");

        return res + "}";
    }

    /**
     * Create a builder from the supplied Schema.
     * @param config The Schema to use.
     * @return A Builder instance.
     */
    public static Builder newBuilder(SchemaAccess config) {
        return new Builder(config);
    }

    /**
     * <p>Used to create a DataStatementConfig from a SchemaAccess
     * or from an existing DataStatementConfig.</p>
     */
    public static class Builder {
        private boolean ignoreKeyNotFoundExceptions;
        private ErrorReporting reportMetadataExceptionMode;
        private boolean queryPassThrough;
        private int maxThreads;
        private boolean timeoutSet;
        private int timeout;
        /**
         * readOnly is never read from SchemaAccess. It starts false unless setReadOnly is called
         * or it is copied by toBuilder.
         */
        private boolean readOnly;

        private Builder(SchemaAccess config) {
            // The setting has the opposite sense, so it is negated. With a null config the
            // fallback false makes ignoring the default.
            this.ignoreKeyNotFoundExceptions = !readBoolean(
                    config,
                    "ThrowsKeyNotFound",
                    false
            );

            // A null config reports no metadata exceptions.
            this.reportMetadataExceptionMode = config == null
                                               ? ErrorReporting.None
                                               : ConfigLoader.readErrorReporting(config);
            this.queryPassThrough = readBoolean(
                    config,
                    "QueryPassthrough",
                    false
            );

            // Clamped to at least 1, so "0" or "-3" gives 1. The fallback is 5.
            this.maxThreads = Math.max(readInt(config,
                    "MaxThreads",
                    5
            ), 1);

            // An empty or missing Timeout leaves timeout at 0 and timeoutSet false.
            String timeoutStr = config == null ? null : config.getProperty("Timeout");
            if (!StringUtils.isNullOrEmpty(timeoutStr)) {
                try {
                    this.timeout = StringUtils.parseInt(timeoutStr);
                    // This flag is set only after parseInt succeeds, so unparsable text leaves the
                    // timeout unset. Negative values are still accepted.
                    this.timeoutSet = true;
                } catch (NumberFormatException error) {
                    // Ignore exception from integer parsing
                }
            }
        }

        /**
         * Copies every field, including readOnly, so toBuilder().build() reproduces the config.
         */
        private Builder(DataStatementConfig config) {
            this.ignoreKeyNotFoundExceptions = config.ignoreKeyNotFoundExceptions;
            this.reportMetadataExceptionMode = config.reportMetadataExceptionMode;
            this.queryPassThrough = config.queryPassThrough;
            this.maxThreads = config.maxThreads;
            this.timeoutSet = config.timeoutSet;
            this.timeout = config.timeout;
            this.readOnly = config.readOnly;
        }

        /**
         * A null config gives the default. Otherwise parsing and the fallback are left to
         * StringUtils.toBoolean.
         */
        private static boolean readBoolean(
                SchemaAccess config,
                String key,
                boolean defaultValue
        ) {
            if (config == null) {
                return defaultValue;
            }
            String str = config.getProperty(key);
            return StringUtils.toBoolean(str, defaultValue);
        }

        private static int readInt(
                SchemaAccess config,
                String key,
                int defaultValue
        ) {
            if (config == null) {
                return defaultValue;
            }
            String str = config.getProperty(key);
            return StringUtils.toInt(str, defaultValue);
        }

        /**
         * <p>Whether when a key is not found we throw a key-not-found exception
         * or whether we ignore it and return empty set of values.</p>
         *
         * @return Whether key-not-found exceptions should be ignored.
         */
        public boolean getIgnoreKeyNotFoundExceptions() {
            return this.ignoreKeyNotFoundExceptions;
        }

        /**
         * <p>Returns what to do with exceptions from metadata validation and
         * processing.</p>
         *
         * @return What to do with exceptions from metadata.
         */
        public ErrorReporting getReportMetadataExceptionMode() {
            return this.reportMetadataExceptionMode;
        }

        /**
         * <p>Whether queries will be passed through to an external source, or only
         * local data on this take will be queried.</p>
         *
         * @param value whether queries will be pass through.
         * @return The builder instance.
         */
        public Builder setQueryPassThrough(boolean value) {
            this.queryPassThrough = value;
            return this;
        }

        /**
         * <p>Whether queries will be passed through to an external source, or only
         * local data on this take will be queried.</p>
         *
         * @return Whether queries will be pass through.
         */
        public boolean getQueryPassThrough() {
            return this.queryPassThrough;
        }

        /**
         * @return Max number of threads to use to execute request.
         */
        public int getMaxThreads() {
            return this.maxThreads;
        }

        /**
         * @return true if timeout is set.
         */
        public boolean isTimeoutSet() {
            return this.timeoutSet;
        }

        /**
         * @return timeout, 0 if not set.
         */
        public int getTimeout() {
            return this.timeout;
        }

        /**
         * @param value whether the statement only reads and must change no data.
         * @return The builder instance.
         */
        public Builder setReadOnly(boolean value) {
            this.readOnly = value;
            return this;
        }

        /**
         * @return A new instance of the {@link DataStatementConfig}.
         */
        public DataStatementConfig build() {
            return new DataStatementConfig(this);
        }
    }
}
