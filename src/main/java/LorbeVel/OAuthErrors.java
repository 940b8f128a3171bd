package LorbeVel;

/**
 * The OAuth configuration errors: a required setting (0x30003) or client credential (0x30002) is
 * missing. Messages are translated through ErrorFactory2.
 */
final class OAuthErrors {

	private OAuthErrors() {
	}

	static HttpErrorException missingSetting(String message) {
		return create(message, 196611);
	}

	static HttpErrorException missingCredentials(String message) {
		return create(message, 196610);
	}

	private static HttpErrorException create(String message, int code) {
		return ErrorFactory2.createException(ErrorFactory2.messageBuilder(message).category(ErrorCategory.OAUTH).code(code).build());
	}
}
