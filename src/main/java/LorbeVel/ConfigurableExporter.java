package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through config). */
class ConfigurableExporter extends SettingsEngine {
}
