package LorbeVel;

/**
 * How a prefix is handled.
 */
public enum PrefixMode {

    /**
     * Order of declaration defines ordinal values.
     */
    USE_PREFIX

    ,DROP_PREFIX

    ,AS_STRING;

}
