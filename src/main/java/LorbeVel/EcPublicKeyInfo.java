package LorbeVel;

class EcPublicKeyInfo extends Asn1Element {

  AsnKey key;

  public EcPublicKeyInfo() {
    tag = 48;
  }

  @Override
  public void encode(DerOutput writer) throws SshException {
    // Builds the algorithm sequence from the EC public-key OID followed by the key's curve OID.
    DerOutput alg = new DerOutput();
    alg.startSequence();
    alg.writeOid("1.2.840.10045.2.1");
    alg.writeOid(key.getCurveOid());

    DerOutput p = new DerOutput();
    p.startSequence();
    // The inner sequence holds version 1, the private key bytes, and, when available, the
    // uncompressed public key as a bit string under context tag [1].
    p.writeInteger(1);
    p.writeValue(key.scalar, 4);
    if (key.hasPublicKey()) {
      byte[] pub = key.getPublicKey(false);

      DerOutput publicKeyTag = new DerOutput();
      publicKeyTag.startTag(161);
      publicKeyTag.writeBitString(pub, 3);
      publicKeyTag.endTag();

      p.append(publicKeyTag);
    }

    DerOutput info = new DerOutput();
    info.startSequence();
    // The outer sequence is version 0, then the algorithm, then the inner structure wrapped as an
    // octet string.
    info.writeInteger(0);
    info.writeRaw(alg.toEncoded());
    info.writeValue(p.toBytes(), 4);
    writer.writeRaw(info.toEncoded());
  }
}
