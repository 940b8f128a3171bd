package LorbeVel;

import java.io.IOException;
import java.util.HashMap;

public class AwsProfileReader {
    private static final HashMap<String, String> KEY_MAP = new HashMap<>();
    private final HashMap<String, Profile> profiles = new HashMap<>();
    private final String filePath;
    private long lastModified;

    static {
        KEY_MAP.put("aws_access_key_id", "AccessKey");
        KEY_MAP.put("aws_secret_access_key", "SecretKey");
        KEY_MAP.put("aws_session_token", "SecurityToken");
        KEY_MAP.put("role_arn", "RoleARN");
        KEY_MAP.put("mfa_serial", "MfaSerialNumber");
    }

    /**
     * Loads the file right away and throws when the file does not exist.
     */
    public AwsProfileReader(String filePath) throws ODataException {
        this.filePath = filePath;
        load();
    }

    private void load() throws ODataException {
        if (!StringUtils.fileExists(this.filePath)) {
            throw ErrorFactory2.create(new DataSourceException.Builder().message("Can't find configuration file in " + this.filePath).build());
        }
        IniConfig iniConfig = IniConfig.loadFile(this.filePath);
        // A failure to read the timestamp is ignored and leaves lastModified at 0.
        try {
            this.lastModified = StringUtils.getLastModified(this.filePath);
        } catch (RuntimeException unused) {
        }
        for (String section : iniConfig.getSectionNames()) {
            // Sections with empty names are skipped. Every other section becomes a profile, even
            // one with no recognized keys.
            if (!StringUtils.isEmpty(section)) {
                Profile profile = new Profile();
                for (String key : iniConfig.getSection(section)) {
                    if (KEY_MAP.containsKey(key)) {
                        profile.put(KEY_MAP.get(key), iniConfig.getProperty(section, key));
                    } else if ("credential_source".equals(key) && StringUtils.equalsIgnoreCase("Ec2InstanceMetadata", iniConfig.getProperty(section, key))) {
                        profile.put("UseEC2Roles", "true");
                    }
                }
                this.profiles.put(section, profile);
            }
        }
    }

    public HashMap<String, Profile> getProfiles() {
        return this.profiles;
    }

    public static class Profile {
        private final HashMap<String, String> settings = new HashMap<>();

        public void put(String key, String value) {
            this.settings.put(key, value);
        }

        public String get(String key) {
            return this.settings.get(key);
        }
    }
}
