package LorbeVel;

/**
 * Stand-in for the provider's embedded OAuth application credentials (the
 * EmbeddedCredentialProvider provider option): none are part of this program, so a connection
 * that uses OAuth gives its own OAuthClientId and OAuthClientSecret.
 */
class EmbeddedCredentials {
}
