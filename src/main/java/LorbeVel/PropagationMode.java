package LorbeVel;

/**
 * How far values known from one condition are carried to others when conditions are combined,
 * from none to the most: Inactive, ValuePropagation (values of equal columns are shared) and
 * Optimized (ranges are shared as well). The order matters: a mode is only ever lowered.
 */
enum PropagationMode
{
    Inactive,
    ValuePropagation,
    Optimized
}
