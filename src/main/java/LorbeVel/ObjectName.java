package LorbeVel;

class ObjectName
{
  public String name = "";
  public String schema = "";
  public String path = "";
  public String text = "";
  
  // Constructors
  public ObjectName(){}  
  
  public ObjectName(String t)
  {
    name = t;
    schema = "";
    path = "";
    this.text = name;
  }
  
  public ObjectName(String s,String n,String p,String t)
  {
    name = n;
    schema = s;
    path = p;
    text = t;
  }
  
  public String fullName()
  {   
     // Joins path and name with a single slash: path "a/b" with name "t" gives "a/b/t", path "a/"
     // gives "a/t", and an empty path gives "t".
     String nm = name;
     if ( (path.length()>0) && (!path.endsWith("/")))
       nm = "/"+nm;
     nm = path+nm;
    
     return nm;   
  }
  
  public boolean matches(String name)
  {
    // Matches the text, the bare name or the full path, ignoring case; schema is never compared.
    return text.equalsIgnoreCase(name) ||
        this.name.equalsIgnoreCase(name) ||
        name.equalsIgnoreCase(fullName());    
  }
}
