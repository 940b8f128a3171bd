package LorbeVel;

/**
 * Named settings store with a link to schema access.
 */
public interface SettingsProvider
{

    public abstract String getSetting(String pResourceName);

    public abstract boolean getBooleanSetting(String pWorked, boolean pLocked);

    public abstract void setSetting(String pName, String pValue);

    public abstract SchemaAccess getSettings();
}
