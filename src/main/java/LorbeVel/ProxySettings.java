package LorbeVel;

/**
 * The options of the result proxy ExecModel builds for a top-level query (see ResultProxyBuilder);
 * ExecModel gives none beyond the defaults.
 */
class ProxySettings {
}
