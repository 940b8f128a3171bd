package LorbeVel;

import java.util.Objects;

/** 
 * An AvailabilityInfo class used to indicate availability of an object.
 * @see AvailabilityStatus
 * @see AvailabilityOwner
 */
public class AvailabilityInfo extends BaseAttribute
{
	/**
	 * The status of the owner object.
	 */
    AvailabilityStatus status = null;

    /**
     * The name of the owner object.
     */
    String name = "";

	/**
     * The description of the owner object.
     */
    String description = "";

    /**
     * The availability number code of the owner object.
     */
    int code = 0;

    /**
     * A label to further describe the status of the owner object.
     */
    String label = "";
    
    /**
     * A detailed description of the owner object.
     */
    String detail = "";
    
    /**
     * A number to describe the availability of the owner object.
     */
    int count = 0;    

	/**
	 * The overall status String of the owner object.
	 */
    String statusText = "Available.";

	/**
	 * The owner object that status information is for.
	 */ 
    AvailabilityOwner owner = null;

    /**
     * Initialize an AvailabilityInfo object and set current status.
     * @param objOwner The AvailabilityOwner whose availability information we are storing.
     */
    public AvailabilityInfo(AvailabilityOwner objOwner) {
        this.label = "";
        this.status = null;
        this.description = "";
        this.name = "";
        this.code = 0;
        owner = objOwner;
    }
    
    public AvailabilityInfo() {
    	this(null);
    }
    
    /**
     * Compares only the status fields; a null status is compared safely. It also accepts
     * a bare AvailabilityStatus, so the comparison is not symmetric; hashCode is derived from
     * the status.
     */
    @Override
    public boolean equals(Object status) {
        if (status instanceof AvailabilityInfo) {
            return Objects.equals(this.status, ((AvailabilityInfo)status).status);
        }
        else if (status instanceof AvailabilityStatus) {
            return Objects.equals(this.status, status);
        }
        else {
            return false;
        }
    }    
    
    @Override
    public int hashCode() {
    	return Objects.hashCode(status);
    }
    
    @Override 
    public Object clone() throws CloneNotSupportedException 
    {
    	// Widens the protected Object.clone() to public.
    	return super.clone(); 
    }
}
