package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through config). */
class ConfigurableWriter extends SettingsEngine {
}
