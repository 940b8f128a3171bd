package LorbeVel;

/**
 * Holds the wrapped object itself so copies and reapplication use the original reference.
 */
public class ObjectWrapper extends ValueBase
{
	private Object value;
	public ObjectWrapper(Object value){
		super(value);
		this.value = value;
	}
	@Override
	protected ValueBase copy(){
		ObjectWrapper value = new ObjectWrapper(this.value);
		// The state is copied as well so a copy behaves the same as the source.
		value.setState(this.getState());
		return value;
	}
	@Override
	protected void applyValue(){
		this.setValue(this.value);
	}
}
