package LorbeVel;

/**
 * Errors of single sign-on (SAML assertion, identity provider answers), in the OAuth error category.
 */
class SsoErrors {

    /** The error with the code and the message made from the template ({0}, {1}, ... replaced by args). */
    static HttpErrorException create(int code, String template, Object... args) {
        return ErrorFactory2.create(ExceptionFactory.buildException(code, ErrorCategory.OAUTH, template, args));
    }
}
