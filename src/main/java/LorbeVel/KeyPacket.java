package LorbeVel;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * A key that another key works on: the public key a secret key certifies (signKey stores the
 * certified key back), and the recipients an encrypted session key is made for (addSession), with
 * the symmetric algorithm of that session.
 */
class KeyPacket {
    PGPPublicKey key;
    String userId;
    final List<PGPPublicKey> recipients = new ArrayList<PGPPublicKey>();
    int symmetricAlgorithm = 9;

    KeyPacket(PGPPublicKey key, String userId) {
        this.key = key;
        this.userId = userId;
    }
}
