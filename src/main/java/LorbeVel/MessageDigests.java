package LorbeVel;

/**
 * Digests and keyed hashes of text and bytes (UTF-8 for text), for request signing and PKCE.
 * Algorithm names such as "SHA256" are accepted for "SHA-256".
 */
class MessageDigests {

    /** SHA-256 of the bytes. */
    static byte[] digest(byte[] data) {
        return digest("SHA-256", data);
    }

    static byte[] digest(String algorithm, byte[] data) {
        return ConfigLoader.digest(algorithm, data);
    }

    /** HMAC of the text with the key, e.g. hmac(key, text, "SHA256") for HmacSHA256. */
    static byte[] hmac(byte[] key, String data, String algorithm) {
        return ConfigLoader.hmac("Hmac" + algorithm.replace("-", "").toUpperCase(), key, TextUtil.toBytes(data));
    }

    static byte[] hmac(String key, String data, String algorithm) {
        return hmac(TextUtil.toBytes(key), data, algorithm);
    }
}
