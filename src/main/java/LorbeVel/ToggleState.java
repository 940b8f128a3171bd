package LorbeVel;

public class ToggleState implements Resettable {

	public boolean enabled;
	
	public ToggleState(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public void reset() {
		enabled = false;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
}
