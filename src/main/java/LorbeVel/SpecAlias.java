package LorbeVel;

/**
 * This is a marker interface and adds no members beyond those of ConfigBase.
 */
public interface SpecAlias extends ConfigBase {
}
