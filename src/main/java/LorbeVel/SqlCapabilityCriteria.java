package LorbeVel;

/**
 * The level of SQL a provider declares it takes (the SQLCapabilityCriteria provider option).
 */
enum SqlCapabilityCriteria {
    STANDARD
}
