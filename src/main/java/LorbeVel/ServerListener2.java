package LorbeVel;

/**
 * An empty marker interface that adds nothing to ConfigBase.
 */
public interface ServerListener2 extends ConfigBase
{
}
