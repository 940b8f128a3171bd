package LorbeVel;

public class Errors {

    /**
     * Build an error with a formatted message.
     *
     * @param message The error message.
     * @param parameters The parameters to apply to the message.
     * @return A properly formated exception.
     */
	public static HttpErrorException newError(String message, Object... parameters) {
        return ExceptionWrapper.create(new ErrorBuilder.Builder().withMessage(message, parameters).build());
    }

    public static HttpErrorException newErrorWithCause(Exception ex, String message, Object... parameters) {
        return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder().withMessage(message, parameters).build());
    }

    /**
     * Builds an error message with fixed flags.
     */
    public static ErrorBuilder buildMessage(String message, Object... parameters) {
        // Every message built here carries the same fixed flags value, which newRuntimeError then
        // inherits.
        return new ErrorBuilder.Builder()
                .withMessage(message, parameters)
                .withFlags(327683)
                .build();
    }

    /**
     * Creates an exception from the message built by buildMessage.
     * @param message The error message.
     * @param parameters The parameters to apply to the message.
     * @return The exception.
     */
    public static HttpErrorException newRuntimeError(String message, Object... parameters) {
        return ExceptionWrapper.create(
                buildMessage(message, parameters));
    }

    /**
     * Build an error with a formatted message.
     *
     * @param message The error message.
     * @param parameters The parameters to apply to the message.
     * @return A properly formated exception.
     */
    public static HttpErrorException newCauseError(String message, Object... parameters) {
        return ExceptionWrapper.wrapCause(new ErrorBuilder.Builder().withMessage(message, parameters).build());
    }

    /**
     * Creates an exception to indicate that the driver expects an OAuth access token.
     */
    public static HttpErrorException newMissingOAuthTokenError() {
        // This error is filed under the OAUTH category with its own flags, separate from the
        // storage errors below.
        return ExceptionWrapper.create(new ErrorBuilder.Builder()
                .withMessageText("You must provide the OAuth access token. Refer to the help documentation to obtain the access token.")
                .withFlags(196611)
                .withCategory(ErrorCode.OAUTH).build());
    }

    public static HttpErrorException newResourceNotFoundError(String resourceName, Exception ex) {
        // The "Original exception" placeholder is appended only when ex is non-null; otherwise the
        // extra argument is an empty string that no placeholder uses.
        return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
                .withMessage("The specified resource was not found: [{0}]." + (ex == null ? "" : " Original exception: {1}"), resourceName, (ex == null ? "" : StringUtils.describe(ex)))
                .withCategory(ErrorCode.STORAGE)
                .withFlags(524290)
                .build());
    }

    /**
     * The kind argument fills the first placeholder, e.g. kind "bucket" and name "logs" give "The
     * specified bucket was not found: [logs]."
     */
    public static HttpErrorException newSpecifiedNotFoundError(String kind, String name, Exception ex) {
        return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
                .withMessage("The specified {0} was not found: [{1}]." + (ex == null ? "" : " Original exception: {2}"), kind, name, (ex == null ? "" : StringUtils.describe(ex)))
                .withCategory(ErrorCode.STORAGE)
                .withFlags(524291)
                .build());
    }

    public static HttpErrorException newNotDirectoryError(String resourceName, Exception ex) {
		return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
				.withMessage("The specified resource is not a directory: [{0}]." + (ex == null ? "" : " Original exception: {1}"), resourceName, (ex == null ? "" : StringUtils.describe(ex)))
				.withCategory(ErrorCode.STORAGE)
				.withFlags(524292)
                .build());
    }

    public static HttpErrorException newNotFileError(String resourceName, Exception ex) {
		return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
				.withMessage("The specified resource is not a file: [{0}]." + (ex == null ? "" : " Original exception: {1}"), resourceName, (ex == null ? "" : StringUtils.describe(ex)))
				.withCategory(ErrorCode.STORAGE)
				.withFlags(524293)
                .build());
    }

    /**
     * Listing failures cannot tell whether the path is missing, is not a directory or is denied,
     * so the message lists all three.
     */
    public static HttpErrorException newListingFailedError(String resourceName, Exception ex) {
		return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
				.withMessage("Listing failed for resource: [{0}]. The actual cause cannot be determined. " +
						"The resource might not exist, not be a directory or have restricted permissions." +
						(ex == null ? "" : " Original exception: {1}"), resourceName, (ex == null ? "" : StringUtils.describe(ex)))
				.withCategory(ErrorCode.STORAGE)
				.withFlags(524289)
				.build());
    }

    /**
     * Permission errors are marked not retryable, because trying again will not change the
     * outcome.
     */
    public static HttpErrorException newPermissionDeniedError(String resourceName, Exception ex) {
		return ExceptionWrapper.wrapCause(ex, new ErrorBuilder.Builder()
				.withMessage("Permissions denied for resource: [{0}]." + (ex == null ? "" : " Original exception: {1}"), resourceName, (ex == null ? "" : StringUtils.describe(ex)))
				.withCategory(ErrorCode.STORAGE)
				.withFlags(524294)
                .build())
                .setRetryable(false);
    }
}
