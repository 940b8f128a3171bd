package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

/**
 * The OpenPGP keys read from keyring files or bytes (binary or ASCII-armored): public key rings
 * and secret key rings, found again by user id, key id or fingerprint. A key that can't be read
 * is skipped when ContinueOnInvalidKey is set, and otherwise ends the load with an error.
 */
class PgpKeyring {
    private final List<PGPPublicKeyRing> publicRings = new ArrayList<PGPPublicKeyRing>();
    private final List<PGPSecretKeyRing> secretRings = new ArrayList<PGPSecretKeyRing>();
    private AbstractEventSink callback;
    private boolean continueOnInvalidKey;

    void setCallback(AbstractEventSink callback) {
        this.callback = callback;
    }

    boolean isContinueOnInvalidKey() {
        return continueOnInvalidKey;
    }

    void setContinueOnInvalidKey(boolean value) {
        continueOnInvalidKey = value;
    }

    /**
     * Loads a keyring file; a directory stands for its pubring.gpg and secring.gpg. A non-empty
     * keyName names a second (secret) keyring file; a non-empty fingerprint keeps only the key
     * with that fingerprint or key id.
     */
    void loadFile(String primary, String keyName, String fingerprint) {
        File file = new File(primary);
        if (file.isDirectory()) {
            for (String name : new String[] {"pubring.gpg", "secring.gpg"}) {
                File ring = new File(file, name);
                if (ring.isFile()) {
                    load(read(ring), fingerprint);
                }
            }
        } else {
            load(read(file), fingerprint);
        }
        if (keyName != null && keyName.length() > 0 && new File(keyName).isFile()) {
            load(read(new File(keyName)), fingerprint);
        }
    }

    void loadBytes(byte[] publicPayload, int publicLength, byte[] secretPayload, int secretLength) {
        if (publicPayload != null && publicLength > 0) {
            load(java.util.Arrays.copyOf(publicPayload, publicLength), null);
        }
        if (secretPayload != null && secretLength > 0) {
            load(java.util.Arrays.copyOf(secretPayload, secretLength), null);
        }
    }

    private byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new SshException(e, 114, "Cannot read keyring " + file + ": " + e.getMessage());
        }
    }

    private void load(byte[] data, String fingerprint) {
        try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(data))) {
            BcPGPObjectFactory factory = new BcPGPObjectFactory(in);
            while (true) {
                Object item;
                try {
                    item = factory.nextObject();
                } catch (IOException e) {
                    if (!continueOnInvalidKey) {
                        throw new SshException(e, 105, PgpUtil.errorText(105) + " " + e.getMessage());
                    }
                    if (callback != null) {
                        callback.onWarning("Skipped an invalid key: " + e.getMessage());
                    }
                    continue;
                }
                if (item == null) {
                    break;
                }
                if (item instanceof PGPPublicKeyRing) {
                    PGPPublicKeyRing ring = (PGPPublicKeyRing) item;
                    if (matches(ring.getPublicKey(), fingerprint)) {
                        publicRings.add(ring);
                    }
                } else if (item instanceof PGPSecretKeyRing) {
                    PGPSecretKeyRing ring = (PGPSecretKeyRing) item;
                    if (matches(ring.getPublicKey(), fingerprint)) {
                        secretRings.add(ring);
                    }
                } else if (!continueOnInvalidKey) {
                    throw new SshException(105, PgpUtil.errorText(105));
                }
            }
        } catch (IOException e) {
            throw new SshException(e, 105, PgpUtil.errorText(105) + " " + e.getMessage());
        }
    }

    private static boolean matches(PGPPublicKey key, String fingerprint) {
        return fingerprint == null || fingerprint.length() == 0 || PgpKeyData.hasId(key, fingerprint);
    }

    /** The secret ring of the key with the given key id, or null. */
    PGPSecretKeyRing findSecretRing(long keyId) {
        for (PGPSecretKeyRing ring : secretRings) {
            if (ring.getSecretKey(keyId) != null) {
                return ring;
            }
        }
        return null;
    }

    /**
     * The first key whose user id contains the text (any key for "*" or an empty text), or whose
     * key id or fingerprint ends with it, with its secret key when the keyring has one.
     */
    PgpKeyHolder lookup(String userId) {
        for (PGPPublicKeyRing ring : publicRings) {
            if (PgpKeyData.matchesRing(ring, userId)) {
                return holderFor(new PgpKeyData(ring, null, this), findSecretRing(ring.getPublicKey().getKeyID()));
            }
        }
        for (PGPSecretKeyRing ring : secretRings) {
            if (PgpKeyData.matchesRing(publicOf(ring), userId)) {
                return holderFor(null, ring);
            }
        }
        return null;
    }

    PgpKeyHolder findKey(String userId) {
        return lookup(userId);
    }

    private PgpKeyHolder holderFor(PgpKeyData publicKey, PGPSecretKeyRing secret) {
        PgpKeyHolder holder = new PgpKeyHolder();
        holder.setPublicKey(publicKey);
        if (secret != null) {
            holder.setSecretKey(new PgpKeyData(publicKey != null ? publicKey.getPublicRing() : publicOf(secret), secret, this));
        }
        return holder;
    }

    static PGPPublicKeyRing publicOf(PGPSecretKeyRing secret) {
        List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
        for (Iterator<PGPPublicKey> it = secret.getPublicKeys(); it.hasNext();) {
            keys.add(it.next());
        }
        return new PGPPublicKeyRing(keys);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("Public keys: ").append(publicRings.size()).append("\r\n");
        for (PGPPublicKeyRing ring : publicRings) {
            text.append(new PgpKeyData(ring, null, this).describeLine()).append("\r\n");
        }
        text.append("Secret keys: ").append(secretRings.size()).append("\r\n");
        for (PGPSecretKeyRing ring : secretRings) {
            text.append(new PgpKeyData(publicOf(ring), ring, this).describeLine()).append("\r\n");
        }
        return text.toString();
    }

    static SshException error(PGPException e) {
        return new SshException(e, 105, e.getMessage());
    }
}
