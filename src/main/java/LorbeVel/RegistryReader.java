package LorbeVel;

/// @cond hidden
class RegistryReader {
	/**
	 * Reads from HKEY_CURRENT_USER only.
	 */
	public static String readValue(final String path, final String key) {
		// -2147483647 is HKEY_CURRENT_USER
		return readValue(-2147483647, path, key);
	}

	private static String readValue(final int root, final String path, final String key) {
		// Without the desktop feature flag this returns "", which callers read as disabled or
		// empty.
		if (!ByteUtil.hasFlag(MimeBase.desktopFeatures)) {
			return "";
		}
		return RegistryAccess.readRegistryString(root, path, key);
	}
}
/// @endcond
