package LorbeVel;

/**
 * Adds nothing to BeanBase. It exists as a concrete type.
 */
public class DefaultBean extends BeanBase
{
}
