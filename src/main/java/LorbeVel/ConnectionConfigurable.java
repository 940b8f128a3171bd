package LorbeVel;

public interface ConnectionConfigurable extends LogListener2 {

  /**
   * Applies a configuration, given as JSON, to the named setting.
   */
  void configure( String json, String name, boolean value, boolean dateField, boolean redactPasswords );
}
