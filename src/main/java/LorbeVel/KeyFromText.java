package LorbeVel;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys by name (such as the "CSRKey" of a certificate request) plus one key made from key text
 * with load.
 */
class KeyFromText {
    private final Map<String, KeyContainer> keys = new LinkedHashMap<String, KeyContainer>();
    private KeyContainer created;

    void addKey(KeyContainer key) {
        this.keys.put(key.name, key);
    }

    void removeKey(String name) {
        this.keys.remove(name);
    }

    /** The key of that name, or null. */
    KeyContainer getKey(String name) {
        return this.keys.get(name);
    }

    /** Makes the key from key text (PEM, XML or SSH). */
    void load(String keyText) {
        KeyContainer kc = new KeyContainer();
        CertUtil.loadKey(kc, keyText);
        this.created = kc;
    }

    boolean hasCreatedKey() {
        return this.created != null;
    }

    KeyContainer getCreatedKey() {
        return this.created;
    }

    /** The made key as a JCA key: its private key, or its public key when it has none. */
    Key getKey() {
        if (this.created == null) return null;
        return this.created.privateKey != null ? this.created.privateKey : this.created.publicKey;
    }
}
