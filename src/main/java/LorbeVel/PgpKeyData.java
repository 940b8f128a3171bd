package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SignatureSubpacket;
import org.bouncycastle.bcpg.sig.NotationData;
import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.RevocationReason;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * One OpenPGP key: its public key ring (primary key, user ids, subkeys and their signatures) and,
 * for a secret key, its secret key ring, unlocked with a passphrase while an operation runs.
 * Reading, signing, encryption and verification are done with the Bouncy Castle OpenPGP library.
 */
class PgpKeyData {
    private PGPPublicKeyRing publicRing;
    private PGPSecretKeyRing secretRing;
    private final PgpKeyring keyring;
    private PGPPrivateKey unlocked;
    private String passphrase = "";

    PgpKeyData() {
        this(null, null, null);
    }

    PgpKeyData(PGPPublicKeyRing publicRing, PGPSecretKeyRing secretRing, PgpKeyring keyring) {
        this.publicRing = publicRing;
        this.secretRing = secretRing;
        this.keyring = keyring;
    }

    PGPPublicKeyRing getPublicRing() {
        return publicRing;
    }

    private PGPPublicKey primary() {
        if (publicRing == null) {
            throw new SshException(508, PgpUtil.errorText(508));
        }
        return publicRing.getPublicKey();
    }

    private List<PGPPublicKey> keys() {
        List<PGPPublicKey> list = new ArrayList<PGPPublicKey>();
        if (publicRing != null) {
            for (Iterator<PGPPublicKey> it = publicRing.getPublicKeys(); it.hasNext();) {
                list.add(it.next());
            }
        }
        return list;
    }

    private static List<String> userIds(PGPPublicKey key) {
        List<String> list = new ArrayList<String>();
        for (Iterator<String> it = key.getUserIDs(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }

    /** The hashed subpackets of the primary key's newest self-signature, or null. */
    private PGPSignatureSubpacketVector selfSignature() {
        PGPPublicKey key = primary();
        PGPSignature newest = null;
        for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext();) {
            PGPSignature signature = it.next();
            if (signature.getKeyID() == key.getKeyID() && signature.getHashedSubPackets() != null
                    && (newest == null || signature.getCreationTime().after(newest.getCreationTime()))) {
                newest = signature;
            }
        }
        return newest == null ? null : newest.getHashedSubPackets();
    }

    private static String hexId(long keyId) {
        String hex = String.format("%016X", keyId);
        return PgpGlobals.keyIdLength == 4 ? hex.substring(8) : hex;
    }

    static boolean hasId(PGPPublicKey key, String id) {
        String wanted = id.replace(" ", "").toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : key.getFingerprint()) {
            fingerprint.append(String.format("%02X", b & 0xFF));
        }
        return wanted.length() > 0 && (fingerprint.toString().endsWith(wanted)
                || String.format("%016X", key.getKeyID()).endsWith(wanted));
    }

    static boolean matchesRing(PGPPublicKeyRing ring, String userId) {
        if (userId == null || userId.length() == 0 || "*".equals(userId)) {
            return true;
        }
        for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext();) {
            PGPPublicKey key = it.next();
            if (hasId(key, userId)) {
                return true;
            }
            for (String id : userIds(key)) {
                if (id.toLowerCase().contains(userId.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- reading

    /** The notations of the key's self-signature, as name/value pairs. */
    Vector getKeyList() {
        Vector list = new Vector();
        PGPSignatureSubpacketVector packets = selfSignature();
        if (packets != null) {
            for (NotationData notation : packets.getNotationDataOccurrences()) {
                DualStringHolder pair = new DualStringHolder();
                pair.setFirst(notation.getNotationName());
                pair.setSecond(notation.getNotationValue());
                list.add(pair);
            }
        }
        return list;
    }

    int getKeyFlags() {
        PGPSignatureSubpacketVector packets = selfSignature();
        return packets == null ? 0 : packets.getKeyFlags();
    }

    String getUserIdString() {
        List<String> ids = userIds(primary());
        return ids.isEmpty() ? "" : ids.get(0);
    }

    int getAlgorithm() {
        return primary().getAlgorithm();
    }

    /** The size of the primary key, or with subkey set of the first subkey. */
    int getKeyBits(boolean subkey) {
        List<PGPPublicKey> keys = keys();
        if (subkey && keys.size() > 1) {
            return keys.get(1).getBitStrength();
        }
        return primary().getBitStrength();
    }

    int getSubkeyCount() {
        return Math.max(0, keys().size() - 1);
    }

    int getKeyCount() {
        return keys().size();
    }

    boolean containsKeyId(String id) {
        for (PGPPublicKey key : keys()) {
            if (hasId(key, id)) {
                return true;
            }
        }
        return false;
    }

    boolean containsUserId(String userId) {
        return publicRing != null && matchesRing(publicRing, userId);
    }

    /** The raw octets of a preference subpacket (11 symmetric, 21 hash, 22 compression, 39 AEAD). */
    void getPreferredAlgorithms(int type, TextBuffer3 out) {
        PGPSignatureSubpacketVector packets = selfSignature();
        SignatureSubpacket packet = packets == null ? null : packets.getSubpacket(type);
        if (packet != null) {
            out.append(packet.getData(), packet.getData().length);
        }
    }

    /** The fingerprint of the designated revoker, or "". */
    String getRevoker() {
        PGPSignatureSubpacketVector packets = selfSignature();
        SignatureSubpacket packet = packets == null ? null : packets.getSubpacket(12);
        if (packet == null) {
            return "";
        }
        TextBuffer3 hex = new TextBuffer3();
        byte[] fingerprint = ((RevocationKey) packet).getFingerprint();
        PgpUtil.appendHex(fingerprint, fingerprint.length, hex);
        return hex.getText();
    }

    private RevocationReason revocation() {
        for (Iterator<PGPSignature> it = primary().getSignaturesOfType(PGPSignature.KEY_REVOCATION); it.hasNext();) {
            PGPSignatureSubpacketVector packets = it.next().getHashedSubPackets();
            if (packets != null && packets.getSubpacket(29) != null) {
                return (RevocationReason) packets.getSubpacket(29);
            }
        }
        return null;
    }

    int getRevocationCode() {
        RevocationReason reason = revocation();
        return reason == null ? 0 : reason.getRevocationReason();
    }

    String getRevocationReason() {
        RevocationReason reason = revocation();
        return reason == null ? "" : reason.getRevocationDescription();
    }

    // ---- writing

    String describeLine() {
        PGPPublicKey key = primary();
        return hexId(key.getKeyID()) + " " + PgpUtil.publicKeyAlgorithmName(key.getAlgorithm()) + " "
                + key.getBitStrength() + " " + getUserIdString();
    }

    /** The key's lines: primary key, user ids, subkeys and signatures. */
    static void describeInto(PgpKeyData key, boolean secretParts, Vector lines) {
        lines.add("Key: " + key.describeLine());
        for (String id : userIds(key.primary())) {
            lines.add("UserId: " + id);
        }
        List<PGPPublicKey> keys = key.keys();
        for (int i = 1; i < keys.size(); i++) {
            lines.add("Subkey: " + hexId(keys.get(i).getKeyID()) + " "
                    + PgpUtil.publicKeyAlgorithmName(keys.get(i).getAlgorithm()) + " " + keys.get(i).getBitStrength());
        }
        for (Iterator<PGPSignature> it = key.primary().getSignatures(); it.hasNext();) {
            PGPSignature signature = it.next();
            lines.add("Signature: " + PgpUtil.signatureTypeName(signature.getSignatureType()) + " by "
                    + hexId(signature.getKeyID()));
        }
        if (secretParts && key.secretRing != null) {
            lines.add("Secret key: " + (key.unlocked != null ? "unlocked" : "locked"));
        }
    }

    /** The key id, of the signing key when encodeSign is set and a subkey signs. */
    void exportTo(TextBuffer3 out, boolean encodeSign) {
        PGPPublicKey key = primary();
        if (encodeSign) {
            for (PGPPublicKey candidate : keys()) {
                if (!candidate.isMasterKey() && !candidate.isEncryptionKey()) {
                    key = candidate;
                    break;
                }
            }
        }
        out.append(hexId(key.getKeyID()));
    }

    /** The binary public key ring. */
    void encodeTo(TextBuffer3 out) {
        try {
            byte[] encoded = publicRing == null ? new byte[0] : primaryRingBytes();
            out.append(encoded, encoded.length);
        } catch (IOException e) {
            throw new SshException(e, 105, e.getMessage());
        }
    }

    private byte[] primaryRingBytes() throws IOException {
        return publicRing.getEncoded();
    }

    void writeUserIds(TextBuffer3 out) {
        out.append(String.join(",", userIds(primary())));
    }

    void writeSignatures(TextBuffer3 out) {
        Vector lines = new Vector();
        for (Iterator<PGPSignature> it = primary().getSignatures(); it.hasNext();) {
            PGPSignature signature = it.next();
            lines.add(PgpUtil.signatureTypeName(signature.getSignatureType()) + " " + hexId(signature.getKeyID()));
        }
        PgpPacket.appendDescription(out, lines, true);
    }

    void writeSubkeys(TextBuffer3 out) {
        List<String> ids = new ArrayList<String>();
        List<PGPPublicKey> keys = keys();
        for (int i = 1; i < keys.size(); i++) {
            ids.add(hexId(keys.get(i).getKeyID()));
        }
        out.append(String.join(",", ids));
    }

    void writePrimaryKey(TextBuffer3 out) {
        out.append(hexId(primary().getKeyID()));
    }

    /** The number of user attribute packets (photo ids). */
    void writeUserAttributes(TextBuffer3 out) {
        int count = 0;
        for (Iterator<?> it = primary().getUserAttributes(); it.hasNext(); it.next()) {
            count++;
        }
        out.append(count);
    }

    void writeKeyInfo(TextBuffer3 out) {
        out.append(describeLine());
    }

    /** The public key ring, ASCII-armored, with the Version header when one is set. */
    void writeExportedKey(TextBuffer3 out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ArmoredOutputStream armored = new ArmoredOutputStream(bytes);
            if (PgpGlobals.getVersionHeader().length() > 0) {
                armored.setHeader("Version", PgpGlobals.getVersionHeader());
            }
            publicRing.encode(armored);
            armored.close();
            out.append(bytes.toString("US-ASCII"));
        } catch (IOException e) {
            throw new SshException(e, 105, e.getMessage());
        }
    }

    // ---- secret key

    void setPassphrase(String passphrase) {
        this.passphrase = passphrase == null ? "" : passphrase;
    }

    /** Forgets the unlocked private key. */
    void lock() {
        unlocked = null;
    }

    /**
     * Finds the secret key of this public key in the keyring; when there is none, writes why into
     * reason, which the caller takes as the key staying locked.
     */
    void unlock(String userId, TextBuffer3 reason) {
        if (secretRing == null && (keyring == null || keyring.findSecretRing(primary().getKeyID()) == null)) {
            reason.setText("no secret key for " + hexId(primary().getKeyID()) + (userId == null ? "" : " " + userId));
        }
    }

    /** Takes the secret key of the given public key from the keyring. */
    void loadSecret(PgpKeyData publicKey, String passphrase, String userId) {
        PGPSecretKeyRing ring = publicKey.keyring == null ? null
                : publicKey.keyring.findSecretRing(publicKey.primary().getKeyID());
        if (ring == null) {
            throw new SshException(117, PgpUtil.errorText(117));
        }
        this.publicRing = publicKey.publicRing;
        this.secretRing = ring;
        setPassphrase(passphrase);
    }

    void extractPublicKey(PgpKeyData target) {
        target.publicRing = publicRing != null ? publicRing : PgpKeyring.publicOf(secretRing);
    }

    /** The private key of the signing key (the key id given, or the first that can sign). */
    private PGPPrivateKey privateKey(String keyId, boolean forSigning) {
        if (secretRing == null) {
            throw new SshException(114, "The secret key is not available in the current key.");
        }
        if (unlocked != null) {
            return unlocked;
        }
        for (Iterator<PGPSecretKey> it = secretRing.getSecretKeys(); it.hasNext();) {
            PGPSecretKey key = it.next();
            boolean wanted = "*".equals(keyId) || keyId == null ? (forSigning ? key.isSigningKey() : true)
                    : hasId(key.getPublicKey(), keyId);
            if (wanted) {
                try {
                    unlocked = key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                            .build(passphrase.toCharArray()));
                    return unlocked;
                } catch (PGPException e) {
                    throw new SshException(e, 117, "Wrong passphrase for key " + hexId(key.getKeyID()) + ".");
                }
            }
        }
        throw new SshException(114, PgpUtil.errorText(114));
    }

    private PGPSignatureGenerator signer(PGPPrivateKey key, int type) throws PGPException {
        PGPPublicKey publicKey = secretRing.getSecretKey(key.getKeyID()).getPublicKey();
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), PGPUtil.SHA256), publicKey);
        generator.init(type, key);
        return generator;
    }

    /**
     * Signs the message: the one-pass signature packet gets the signer's fields and the message is
     * replaced by the encoded signature.
     */
    void sign(byte signatureType, OnePassSignaturePacket packet, String keyId, int method, TextBuffer4 message) {
        try {
            PGPPrivateKey key = privateKey(keyId, true);
            PGPSignatureGenerator generator = signer(key, signatureType & 0xFF);
            generator.update(message.getBytes(), 0, message.length());
            PGPSignature signature = generator.generate();
            if (packet != null) {
                packet.setSignatureType(signatureType & 0xFF);
                packet.setHashAlgorithm(signature.getHashAlgorithm());
                packet.setPublicKeyAlgorithm(signature.getKeyAlgorithm());
                packet.setKeyId(java.nio.ByteBuffer.allocate(8).putLong(key.getKeyID()).array(), 8);
            }
            byte[] encoded = signature.getEncoded();
            message.clear();
            message.append(encoded, encoded.length);
        } catch (PGPException e) {
            throw PgpKeyring.error(e);
        } catch (IOException e) {
            throw new SshException(e, 105, e.getMessage());
        }
    }

    /**
     * Encrypts the message to this key's encryption key with the symmetric algorithm, with the
     * integrity packet when usePgpPacket is set; the message is replaced by the encrypted data.
     */
    void encrypt(CryptoUtil crypto, byte symmetricId, TextBuffer4 message, String passphrase, InputSource input,
            String keyId, int method, boolean usePgpPacket) {
        PGPPublicKey recipient = null;
        for (PGPPublicKey key : keys()) {
            if (key.isEncryptionKey() && ("*".equals(keyId) || keyId == null || hasId(key, keyId))) {
                recipient = key;
                break;
            }
        }
        if (recipient == null) {
            throw new SshException(114, PgpUtil.errorText(114));
        }
        try {
            PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(symmetricId)
                    .setWithIntegrityPacket(usePgpPacket).setSecureRandom(new SecureRandom()));
            generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(recipient));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = message.getBytes();
            try (OutputStream encrypted = generator.open(out, new byte[1 << 12]);
                    OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "",
                            data.length, new Date())) {
                literal.write(data, 0, message.length());
            }
            message.clear();
            message.append(out.toByteArray(), out.size());
        } catch (PGPException e) {
            throw PgpKeyring.error(e);
        } catch (IOException e) {
            throw new SshException(e, 105, e.getMessage());
        }
    }

    /** Verifies the signed message given as text (binary or armored) against this key. */
    boolean verify(InputSource input, String additionalData, CryptoUtil crypto) {
        try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(
                additionalData.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)))) {
            BcPGPObjectFactory factory = new BcPGPObjectFactory(in);
            PGPOnePassSignature onePass = null;
            for (Object item = factory.nextObject(); item != null; item = factory.nextObject()) {
                if (item instanceof PGPOnePassSignatureList) {
                    onePass = ((PGPOnePassSignatureList) item).get(0);
                    PGPPublicKey key = publicRing.getPublicKey(onePass.getKeyID());
                    if (key == null) {
                        return false;
                    }
                    onePass.init(new BcPGPContentVerifierBuilderProvider(), key);
                } else if (item instanceof PGPLiteralData && onePass != null) {
                    byte[] data = ((PGPLiteralData) item).getInputStream().readAllBytes();
                    onePass.update(data);
                } else if (item instanceof PGPSignatureList && onePass != null) {
                    return onePass.verify(((PGPSignatureList) item).get(0));
                }
            }
            return false;
        } catch (PGPException e) {
            throw PgpKeyring.error(e);
        } catch (IOException e) {
            throw new SshException(e, 105, e.getMessage());
        }
    }

    /** Certifies the packet's key and user id with this secret key; the packet gets the certified key. */
    void signKey(KeyPacket packet, String passphrase) {
        setPassphrase(passphrase);
        try {
            PGPPrivateKey key = privateKey("*", true);
            PGPSignature certification = signer(key, PGPSignature.DEFAULT_CERTIFICATION)
                    .generateCertification(packet.userId, packet.key);
            packet.key = PGPPublicKey.addCertification(packet.key, packet.userId, certification);
        } catch (PGPException e) {
            throw PgpKeyring.error(e);
        }
    }

    /** Adds this key's encryption key as a recipient of the packet's session. */
    void addSession(KeyPacket packet, String keyId, int method, int symmetricId) {
        for (PGPPublicKey key : keys()) {
            if (key.isEncryptionKey() && ("*".equals(keyId) || keyId == null || hasId(key, keyId))) {
                packet.recipients.add(key);
                packet.symmetricAlgorithm = symmetricId;
                return;
            }
        }
        throw new SshException(114, PgpUtil.errorText(114));
    }
}
