package LorbeVel;

/**
 * Receives the annotation values found while reading OData metadata: the element name, its value
 * and the path of the element.
 */
interface AnnotationHandler
{
    void setValue(String kind, String value, String qualifier);
}
