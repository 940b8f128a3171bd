package LorbeVel;

public class ContinueStatement implements ThrowingConsumer
{
	static final ElementKey CONTINUE_KEYWORDS = new ElementKey("continue", "rsb:continue", "api:continue", "arc:continue" );

	private String name = null;
	private Element element;

	public ContinueStatement( Element rsbEl ) throws ElementException
	{
		this.element = rsbEl;
		this.name = CONTINUE_KEYWORDS.getName( rsbEl );
	
		// Any attribute at all is rejected at parse time. A null or empty attribute list is
		// accepted.
		if( this.element.attributes != null && this.element.attributes.size()!=0 ) {
			throw new ElementException(getName(), getName()+" should not have any attributes." , this.element);
		}
	}

	@Override
	public void accept( CallContext2 context) throws ODataException
	{
		context.setLocation( this.element.location );
		context.enter(this);

		try {
			// This always throws so that control unwinds to the caller. The finally block keeps
			// enter and exit paired.
			throw new ContinueException(this.element);
		}
		finally {
			context.exit(this);
		}
	}

	public String getName()
	{
		return this.name;
	}
}
