package LorbeVel;

/**
 * The OAuth grant step an OAuthBuilder callback is told about.
 */
enum GrantType {
    AUTHORIZATION_GRANT
}
