package LorbeVel;

/**
 * The provider options of the API connector as the JDBC side reads them: the shared options that
 * Configuration registers with its operations (JDBC URL pattern, normalization, identifier quoting,
 * dialect).
 */
final class ApiOperationRegistry {
	static final ProviderOptions providerOptions = Configuration.providerOptions;

	private ApiOperationRegistry() {
	}
}
