package LorbeVel;

public class ToggleState implements Resettable, RegistryEntry {

	public boolean enabled;
	
	public ToggleState(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public void reset() {
		// Always turns the flag off, whatever the constructor set.
		enabled = false;
	}
	
	/** Released by the registry: the flag goes back off. */
	@Override
	public void release() {
		reset();
	}

	public boolean getEnabled() {
		return enabled;
	}
}
