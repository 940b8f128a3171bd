package LorbeVel;

/**
 * An operation that authenticates or prepares a connection; it is run like any other
 * script operation.
 */
public interface Authenticator extends AuthUrlAware {
}
