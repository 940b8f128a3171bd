package LorbeVel;

/**
 * Adds nothing to AdapterBase.
 */
public class LegacyAdapter extends AdapterBase {
}
