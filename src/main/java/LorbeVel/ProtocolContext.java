package LorbeVel;

import java.util.Hashtable;

/**
 * Core internal connection interface extending the public connection API.
 */
public interface ProtocolContext extends Connection3
{
    /**
     * Sets the version.
     *
     * @param version Version
     */
    void setVersion(int version);

    /**
     * Returns the parameters.
     *
     * @return Parameters hashtable
     */
    Hashtable getParameters();

    /**
     * Returns the connection settings.
     *
     * @return Request settings
     */
    QueryOptions getSettings();
}
