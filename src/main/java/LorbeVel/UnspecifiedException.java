package LorbeVel;

/**
 * Node built with the default base construction and nothing added.
 */
class UnspecifiedException
	extends ConcreteNode
{
	UnspecifiedException( )
	{
		super();
	}


}
