package LorbeVel;

import java.util.Hashtable;

/**
 * Holds a service and a table of named entries.
 */
 public class ServiceHolder
{

  
	private ProtocolContext service;
    private Hashtable services;

    public void setService(ProtocolContext value)
    {
        service = value;
    }
    
    public ProtocolContext getService()
    {
        return service;
    }

    /**
     * Removes an entry by name.
     *
     * @param serviceName The name of the entry to remove.
     */
    public void evict(final String serviceName)
    {
        // An empty name or a missing table does nothing.
        if (!StringUtils.isEmpty(serviceName) && services != null)
            services.remove(serviceName);
    }

}
