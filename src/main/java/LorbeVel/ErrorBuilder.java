package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Describes an error: its detailed code (category in the high word, e.g. 0x30003 for OAuth),
 * category, message, HTTP status and named properties such as "exception.code". Errors are made
 * directly or with the fluent {@link Builder}, and are turned into exceptions by ExceptionWrapper.
 */
public class ErrorBuilder {
    protected ErrorCategory category;
    protected int code;
    protected String message;
    protected int status = 0;
    protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
    protected ArrayList<String[]> details = new ArrayList<String[]>();

    public ErrorBuilder(String message) {
        this(null, 0, message);
    }

    public ErrorBuilder(int code, String message) {
        this(null, code, message);
    }

    public ErrorBuilder(ErrorCategory category, String message) {
        this(category, 0, message);
    }

    public ErrorBuilder(ErrorCategory category, int code, String message) {
        this.category = category;
        this.code = code;
        this.message = message;
    }

    /**
     * A copy of the given error, with its own property and detail lists.
     */
    public ErrorBuilder(ErrorBuilder other) {
        this(other.category, other.code, other.message);
        this.status = other.status;
        this.properties.putAll(other.properties);
        this.details.addAll(other.details);
    }

    public int getCode() {
        return code;
    }

    /**
     * The category given, or else the one the high word of the code names.
     */
    public ErrorCategory getCategory() {
        if (category == null)
            return ErrorCategory.of(code);
        return category;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public String getProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public Hashtable<String, Object> getProperties() {
        return properties;
    }

    public ArrayList<String[]> getDetails() {
        return details;
    }

    /**
     * A finished copy of this error.
     */
    public DataSourceException build() {
        return new DataSourceException(this);
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * A builder that starts from the message of the given exception and, for an HttpException,
     * its code, category, status and properties.
     */
    public static Builder from(Throwable error) {
        Builder builder;
        if (error instanceof HttpException) {
            builder = copyOf(((HttpException) error).getError());
        } else {
            builder = new Builder();
            if (error instanceof ODataException)
                builder.code = ((ODataException) error).getCode();
        }
        builder.message = StringUtils.getMessage(error);
        return builder;
    }

    /**
     * A builder that starts as a copy of the given error.
     */
    static Builder copyOf(ErrorBuilder error) {
        Builder builder = new Builder();
        builder.category = error.category;
        builder.code = error.code;
        builder.message = error.message;
        builder.status = error.status;
        builder.properties.putAll(error.properties);
        builder.details.addAll(error.details);
        return builder;
    }

    public static Builder fromException(Throwable error) {
        return from(error);
    }

    public static Builder builder(Throwable error) {
        return from(error);
    }

    public static Builder builderFor(Throwable error) {
        return from(error);
    }

    /**
     * A builder for the message made from the template and its arguments.
     */
    public static Builder create(String message, Object... args) {
        return new Builder().withMessage(message, args);
    }

    /**
     * An exception with the given string code and the message made from the template.
     */
    public static ODataException create(String errorCode, String message, Object... args) {
        return new ODataException(errorCode, MessageUtil.format(null, message, args));
    }

    /**
     * The exception for the message made from the template, e.g. a missing required property.
     */
    public static HttpErrorException format(String template, Object... args) {
        return ExceptionWrapper.create(create(template, args).build());
    }

    /**
     * Fluent builder of errors; every setter returns the builder, build() the finished error.
     */
    public static class Builder extends ErrorBuilder {
        public Builder() {
            super((String) null);
        }

        public Builder message(String text) {
            this.message = text;
            return this;
        }

        /**
         * The template is translated by the given translator, then its arguments are put in.
         */
        public Builder message(StringTransformer translator, String template, Object... args) {
            return message(MessageUtil.format(translator, template, args));
        }

        public Builder setMessage(String text) {
            return message(text);
        }

        public Builder setMessage(StringTransformer translator, String template, Object... args) {
            return message(translator, template, args);
        }

        public Builder withMessage(String template, Object... args) {
            return message(null, template, args);
        }

        public Builder withMessage(StringTransformer translator, String template, Object... args) {
            return message(translator, template, args);
        }

        public Builder setFormattedMessage(String template, Object... args) {
            return message(null, template, args);
        }

        public Builder format(StringTransformer translator, String template, Object... args) {
            return message(translator, template, args);
        }

        public Builder localized(StringTransformer translator, String template, Object... args) {
            return message(translator, template, args);
        }

        public Builder localizedMessage(StringTransformer translator, String template, Object... args) {
            return message(translator, template, args);
        }

        public Builder withMessageText(String text) {
            return message(text);
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        /**
         * A category given as the code: the error belongs to that category.
         */
        public Builder code(ErrorCategory category) {
            return category(category);
        }

        public Builder setCode(int code) {
            return code(code);
        }

        public Builder withCode(int code) {
            return code(code);
        }

        public Builder withCode(ErrorCategory category) {
            return category(category);
        }

        public Builder withFlags(int code) {
            return code(code);
        }

        public Builder category(ErrorCategory category) {
            this.category = category;
            return this;
        }

        public Builder setCategory(ErrorCategory category) {
            return category(category);
        }

        public Builder withCategory(ErrorCategory category) {
            return category(category);
        }

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        /**
         * A null value removes the property.
         */
        public Builder property(String name, Object value) {
            if (value == null)
                properties.remove(name);
            else
                properties.put(name, value);
            return this;
        }

        public Builder setProperty(String name, Object value) {
            return property(name, value);
        }

        public Builder addProperty(String name, Object value) {
            return property(name, value);
        }

        public Builder withProperty(String name, Object value) {
            return property(name, value);
        }

        public Builder attribute(String name, Object value) {
            return property(name, value);
        }

        public Builder withAttribute(String name, Object value) {
            return property(name, value);
        }

        public Builder param(String name, Object value) {
            return property(name, value);
        }

        public Builder addDetail(String name, String value) {
            details.add(new String[] { name, value });
            return this;
        }

        public Builder detail(String name, String value) {
            return addDetail(name, value);
        }
    }
}
