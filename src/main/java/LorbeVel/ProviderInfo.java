package LorbeVel;

/**
 * What a connection tells about the data provider behind it ({@link SettingsProvider2#getProviderInfo()}).
 * No caller reads anything from it yet, so it carries no members.
 */
class ProviderInfo {
}
