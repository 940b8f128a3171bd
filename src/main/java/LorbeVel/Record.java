package LorbeVel;

import java.util.Vector;

/**
 * A Record of an OData annotation (in metadata): its PropertyValues, each a ParsedValues, which
 * may hold records of their own.
 */
public class Record
{
    public Vector<ParsedValues> propertyValues;
}
