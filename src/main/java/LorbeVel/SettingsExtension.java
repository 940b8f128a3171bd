package LorbeVel;

/**
 * Marker interface for settings extensions.
 */
public interface SettingsExtension
	extends ExtensionBase
{
}
