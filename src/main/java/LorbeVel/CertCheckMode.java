package LorbeVel;

/**
 * Enumeration defining the level of certificate validation.
 */
public enum CertCheckMode {
    
    /** Validate the certificate chain and hostname. */
    ChainAndHostname,
    
    /** Validate only the certificate chain. */
    ChainOnly,
    
    /** No certificate validation. */
    None
}
