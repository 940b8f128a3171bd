package LorbeVel;

/**
 * Named, described operation applied to or checked against a privilege.
 */
abstract class NamedOperation2
{
	protected final String name;
	protected final String description;


	protected NamedOperation2( String sName, String sDescription )
	{
		this.name = sName;
		this.description = sDescription;
	}


	public String getName( )
	{
		return name;
	}


	public String getDescription( )
	{
		return description;
	}


	public abstract void setLevel( int level );


	public abstract void apply( PrivilegeType privilege );


	public abstract boolean check( PrivilegeType privilege )
		throws Exception;


	public abstract NamedOperation2 copy( );


	/**
	 * Clone goes through copy, so subclasses never rely on Object.clone.
	 */
	@Override
	public Object clone( )
		throws CloneNotSupportedException
	{
		return copy();
	}


}
