package LorbeVel;

/**
 * Listener of a CipherEngine2: its messages and errors.
 */
public interface CipherListener extends BaseAssociation {
}
