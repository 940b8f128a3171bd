package LorbeVel;

/**
 * Two-valued flag with no further meaning in this code.
 */
enum YesNo
{
    YES,
    NO
}
