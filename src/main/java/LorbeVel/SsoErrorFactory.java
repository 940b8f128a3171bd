package LorbeVel;

/**
 * The single sign-on errors (SsoErrors) under the name the Okta sign-in uses.
 */
class SsoErrorFactory extends SsoErrors {
}
