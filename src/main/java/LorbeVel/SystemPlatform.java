package LorbeVel;

import java.util.Locale;

/**
 * The operating system the driver runs on, by family ("Windows", "Mac", "Unix").
 */
class SystemPlatform {

    static String osName() {
        return System.getProperty("os.name", "");
    }

    /** Whether the OS name belongs to the family; Unix includes Linux, AIX, Solaris and the BSDs, not macOS. */
    static boolean matches(String family, String osName) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        switch (family.toLowerCase(Locale.ROOT)) {
        case "mac":
            return os.startsWith("mac") || os.contains("darwin");
        case "windows":
            return os.startsWith("windows");
        case "unix":
            return os.contains("nux") || os.contains("nix") || os.contains("aix") || os.contains("sunos")
                    || os.contains("bsd") || os.contains("hp-ux");
        default:
            return os.startsWith(family.toLowerCase(Locale.ROOT));
        }
    }
}
