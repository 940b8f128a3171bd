package LorbeVel;

/**
 * Told when a property changes its value.
 */
interface PropertyListener
{
    void propertyChanged(String propertyName, String propertyValue);
}
