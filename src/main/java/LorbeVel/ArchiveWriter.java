package LorbeVel;

/**
 * Each overload writes one named element; the parameter order differs by overload, so
 * implementations must keep it.
 */
public interface ArchiveWriter {
	
	/**
	 * The arrays may be empty, and the interface sets no rule for null.
	 */
	public abstract void write(String name, int index, boolean flags[]);

    public abstract void write(String name, int index, String value, int numbers[], String keys[], String values[], String extras[]);

    public abstract void write(String name, int index, String value);

    public abstract void write(String name, String value);

    public abstract void write(String name, String value, byte data[]);

    public abstract void writeEntry(String name, String value);
    
    public abstract void write(String name, String value, String extra, byte data[], boolean flags[]);
    
    public abstract void writeEntry(String name, String value, String extra, byte data[], boolean flags[]);

    public abstract void write(String name, String value, String extra, byte data[]);
    
    public abstract void writeLink(String name, String value);

    public abstract void writeDirectory(String name, String value);
    
    public abstract void write(String name, String value, boolean flags[]);

    public abstract void writeAttribute(String name, String value);
    
	public abstract void write(String name, int index, String value, String extra);

    public abstract void write(String name, String value, String extra, String text, String label,
            boolean flags[], boolean options[], String values[], String suffix);

    public abstract void write(String name, int index, String value, int numbers[], boolean flags[]);	
    
    public abstract void write(String name, String value, int index);
}
