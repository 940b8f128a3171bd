package LorbeVel;

/**
 * Base of the beans; it holds nothing of its own.
 */
public abstract class BeanBase {
}
