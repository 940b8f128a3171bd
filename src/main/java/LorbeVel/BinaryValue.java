package LorbeVel;

public class BinaryValue extends AddressBase {
    private int kind;
    private String name;
    private byte[] data;    
    private String rawText = null;
    private ServerInfo server;
    
    
    /**
     * The empty name turns off decoding in decodeValue.
     */
    public BinaryValue() {
        this("", "", 0);
    }
    
    public BinaryValue( String name, String src, int k ) {
        this( name, ByteUtil.toBytes(src), k);
        // The raw text is kept only until setData replaces the bytes.
        this.rawText = src;
    }
    
    public BinaryValue(String name, byte[] src, int k) {
        this(null, name, src, k);
    }
    
        
    public BinaryValue(ServerInfo server, String name, byte[] src, int k) {
        this.server = server;
        this.kind = k;
        this.name = name;
        this.data = src;
    }
    
    public int getKind() {
        return kind;
    }
    
    public String getName() {
        return this.name;
	}
    
    public byte[] getData() {
        return this.data;
    }
     
    public byte[] getDecodedData()
    {
    	return decodeValue(this.getData());
    }
        
    public String getRawText() {
        return rawText;
    }
    
    public void setData(byte[] newData) {
        this.data = newData;
        this.rawText = null;
    }
    
    public void setServer(ServerInfo server) {
        this.server = server;
    }
    
    /**
     * Raw values coming from server may be encoded in a specific way.
     * This method decodes the values before returning them to the user.
     */
    private byte[] decodeValue(byte[] src)
    {
        byte[] result = src;
        try {
	    	// translate guid to a printable string.
	        if ((this.server != null) && (!ByteUtil.isEmpty(name)) && (src != null) && (src.length > 0))
	        {
	        	if ( this.server.convertsGuids() && ( this.name.endsWith( "GUID" )) )
	        	{	 
	                result = this.server.encodeValue(ByteUtil.formatGuid(src));
	            }
	            else if ((this.server.convertsSids())
	                    && (this.name.endsWith("Sid"))
	                    && (src.length >= 8)) {
	                int i = 0;
	                StringBuilder sid = new StringBuilder();
	                sid.append("S").append("-").append(src[i++]);	
	                byte count = src[i++];
	                sid.append("-").append(ByteUtil.readUnsigned(src, i, 6));
	                i += 6;
	                for (int j = 0; j < count; j++) {
	                    sid.append("-").append(ByteUtil.readUnsignedLE(src, i, 4));
	                    i += 4;
	                }
	                
	                result = this.server.encodeValue(sid.toString());
	            }
	        }
        }
        catch(Exception ex) {
            // don't execute any transforms here.
        }
        
        return result;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public String getCharsetName() {
        // Servers at version 3 or later use UTF8.
        if (server != null && server.getVersion() >= 3) {
            return "UTF8";
        } else {
            return super.getCharsetName();
        }
    }
      
}
