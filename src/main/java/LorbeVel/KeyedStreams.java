package LorbeVel;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the temporary files of spilled data with a key: the stream is AES in counter mode,
 * with a random 16-byte IV written in clear at the start. The AES key is the SHA-256 digest of
 * the given key bytes.
 */
final class KeyedStreams
{
    private static final int IV_LENGTH = 16;

    private KeyedStreams()
    {
    }

    static OutputStream wrapOutput(OutputStream out, byte[] key) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        return new BufferedOutputStream(new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv)));
    }

    static InputStream wrapInput(InputStream in, byte[] key) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv));
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception
    {
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
