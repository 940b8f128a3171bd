package LorbeVel;

/**
 * ML-KEM key generation, encapsulation and decapsulation for one parameter set. Keys and
 * ciphertexts are raw byte arrays whose sizes come from params.
 */
class MlKemEngine
{
  private final MlKemParams params;

  public MlKemEngine( MlKemParams params )
  {
    this.params = params;
  }

  /**
   * The 64-byte seed is split: bytes 0-31 drive matrix and noise expansion, and bytes 32-63 become
   * the rejection seed. Returns {privateKey, publicKey}.
   */
  public byte[][] generateKeyPair( byte[] seed ) throws InvalidInputException
  {
    checkLength( seed, 64, "seed" );

    final KeyState state = keyPairFromSeed( seed );

    final byte[][] keyPair = new byte[2][];
    keyPair[0] = encodePrivateKey( state );
    keyPair[1] = encodePublicKey( state );
    return keyPair;
  }

  /**
   * Returns {ciphertext, sharedSecret}. The first half of kr is the secret, and the second half,
   * at offset 32, seeds the encryption noise.
   */
  public byte[][] encapsulate( byte[] publicKey, byte[] random ) throws InvalidInputException
  {
    if( publicKey == null || publicKey.length != params.publicKeySize )
    {
      throw new InvalidInputException( "Invalid ML-KEM public key length." );
    }
    checkLength( random, 32, "random" );

    final KeyState state = decodePublicKey( publicKey );

    final byte[] kr = new byte[64];
    final byte[] krInput = new byte[64];
    final byte[] ciphertext = new byte[params.ciphertextSize];

    // The kr input is the 32-byte message followed by the public key hash, so the secret is bound
    // to the key.
    System.arraycopy( random, 0, krInput, 0, 32 );
    System.arraycopy( state.pkHash, 0, krInput, 32, 32 );

    KyberPolyOps.absorbBlock( kr, krInput, 0, krInput.length );
    encryptCore( ciphertext, random, kr, 32, state );

    final byte[][] result = new byte[2][];
    result[0] = ciphertext;
    result[1] = copyRange( kr, 0, 32 );
    return result;
  }

  public byte[] decapsulate( byte[] privateKey, byte[] ciphertext ) throws InvalidInputException
  {
    if( privateKey == null || privateKey.length != params.privateKeySize )
    {
      throw new InvalidInputException( "Invalid ML-KEM private key length." );
    }
    if( ciphertext == null || ciphertext.length != params.ciphertextSize )
    {
      throw new InvalidInputException( "Invalid ML-KEM ciphertext length." );
    }

    final KeyState state = decodePrivateKey( privateKey );

    // The rejection secret is computed on every call, before the comparison, so both outcomes do
    // the same work.
    final byte[] rejectSecret = hashConcatenation( state.rejectSeed, ciphertext );
    final byte[] decrypted = deriveRejectionSecret( ciphertext, state );

    final byte[] kr = new byte[64];
    final byte[] krInput = new byte[64];
    System.arraycopy( decrypted, 0, krInput, 0, 32 );
    System.arraycopy( state.pkHash, 0, krInput, 32, 32 );

    KyberPolyOps.absorbBlock( kr, krInput, 0, krInput.length );

    final byte[] reencrypted = new byte[params.ciphertextSize];
    encryptCore( reencrypted, decrypted, kr, 32, state );

    // Implicit rejection: a mismatching re-encryption yields the secret
    // derived from the rejection seed and the ciphertext.
    final boolean compareResult = constantTimeEquals( ciphertext, reencrypted );
    if( compareResult )
    {
      return copyRange( kr, 0, 32 );
    }

    return rejectSecret;
  }

  private KeyState keyPairFromSeed( byte[] seed )
  {
    final KeyState state = new KeyState( params );
    final byte[] expandInput = new byte[33];
    final byte[] expandOutput = new byte[64];
    final byte[] noiseSeed = new byte[32];

    System.arraycopy( seed, 0, expandInput, 0, 32 );
    // Appending k to the seed separates expansions for different parameter sets that share a seed.
    expandInput[32] = (byte) params.k;

    KyberPolyOps.absorbBlock( expandOutput, expandInput, 0, expandInput.length );
    System.arraycopy( expandOutput, 0, state.publicSeed, 0, 32 );
    System.arraycopy( expandOutput, 32, noiseSeed, 0, 32 );

    state.matrix = KyberPolyOps.generateMatrix( params, state.publicSeed );

    // A single nonce counter runs across the secret and error vectors, so every polynomial gets
    // distinct noise. Nonces 0..k-1 go to the secret and k..2k-1 to the error.
    int nonce = 0;
    for( int i = 0; i < params.k; i++ )
    {
      KyberPolyOps.sampleNoise( state.secretVector.polys[i], params, noiseSeed, nonce++, true );
      KyberArith.ntt( state.secretVector.polys[i] );
    }

    for( int i = 0; i < params.k; i++ )
    {
      KyberPolyOps.sampleNoise( state.publicVector.polys[i], params, noiseSeed, nonce++, true );
      KyberArith.ntt( state.publicVector.polys[i] );
    }

    // The public vector already holds the NTT error, and this step accumulates A^T·s into it.
    KyberPolyOps.multiplyTransposed( state.publicVector, state.matrix, state.secretVector, params.k );

    System.arraycopy( seed, 32, state.rejectSeed, 0, 32 );

    state.publicKeyBytes = encodePublicKey( state );
    // The hash is taken over the encoded public key, so publicKeyBytes must be set before this
    // line and before the private key is encoded, which embeds both.
    KyberPolyOps.squeezeBlock( state.pkHash, state.publicKeyBytes, 0, state.publicKeyBytes.length );
    state.privateKeyBytes = encodePrivateKey( state );
    return state;
  }

  private byte[] encodePublicKey( KeyState state )
  {
    final byte[] out = new byte[params.publicKeySize];
    KyberPolyOps.encodeVector( out, 0, state.publicVector );
    System.arraycopy( state.publicSeed, 0, out, MlKemParams.polyVectorSize( params.k ), 32 );
    return out;
  }

  /**
   * Layout: secret vector, then the public key, then its 32-byte hash, then the 32-byte rejection
   * seed.
   */
  private byte[] encodePrivateKey( KeyState state )
  {
    final byte[] out = new byte[params.privateKeySize];
    int offset = 0;
    KyberPolyOps.encodeVector( out, offset, state.secretVector );
    offset += MlKemParams.polyVectorSize( params.k );
    System.arraycopy( state.publicKeyBytes, 0, out, offset, state.publicKeyBytes.length );
    offset += state.publicKeyBytes.length;
    System.arraycopy( state.pkHash, 0, out, offset, state.pkHash.length );
    offset += state.pkHash.length;
    System.arraycopy( state.rejectSeed, 0, out, offset, state.rejectSeed.length );
    return out;
  }

  private KeyState decodePublicKey( byte[] publicKey ) throws InvalidInputException
  {
    final KeyState state = new KeyState( params );
    if( !KyberPolyOps.tryDecodeVector( state.publicVector, publicKey, 0 ) )
    {
      throw new InvalidInputException( "Invalid ML-KEM public key polynomial encoding." );
    }
    System.arraycopy( publicKey, MlKemParams.polyVectorSize( params.k ), state.publicSeed, 0, 32 );
    state.matrix = KyberPolyOps.generateMatrix( params, state.publicSeed );
    state.publicKeyBytes = new byte[publicKey.length];
    System.arraycopy( publicKey, 0, state.publicKeyBytes, 0, publicKey.length );
    KyberPolyOps.squeezeBlock( state.pkHash, publicKey, 0, publicKey.length );
    return state;
  }

  private KeyState decodePrivateKey( byte[] privateKey ) throws InvalidInputException
  {
    final KeyState state = new KeyState( params );
    int offset = 0;

    if( !KyberPolyOps.tryDecodeVector( state.secretVector, privateKey, offset ) )
    {
      throw new InvalidInputException( "Invalid ML-KEM private key vector encoding." );
    }
    offset += MlKemParams.polyVectorSize( params.k );

    state.publicKeyBytes = copyRange( privateKey, offset, params.publicKeySize );
    offset += params.publicKeySize;

    // Re-decoding the embedded public key rejects bad coefficient encodings and rebuilds the
    // matrix. The stored hash is then taken from the key bytes, not recomputed.
    final KeyState embedded = decodePublicKey( state.publicKeyBytes );
    for( int i = 0; i < params.k; i++ )
    {
      state.publicVector.polys[i].copyFrom( embedded.publicVector.polys[i] );
    }
    state.matrix = embedded.matrix;

    System.arraycopy( privateKey, offset, state.pkHash, 0, 32 );
    offset += 32;
    System.arraycopy( privateKey, offset, state.rejectSeed, 0, 32 );
    return state;
  }

  /**
   * Deterministic for a given message and coins, which lets decapsulation re-encrypt and compare
   * byte for byte. The nonce order here must match on both sides.
   */
  private void encryptCore( byte[] ciphertext, byte[] message, byte[] kr, int noffset, KeyState state )
  {
    final PolyVector r = new PolyVector( params.k );
    final PolyVector e1 = new PolyVector( params.k );
    final PolyVector u = new PolyVector( params.k );
    final Table256 e2 = new Table256();
    final Table256 v = new Table256();
    byte[] coins = copyRange( kr, noffset, 32 );

    int nonce = 0;
    for( int i = 0; i < params.k; i++ )
    {
      KyberPolyOps.sampleNoise( r.polys[i], params, coins, nonce++, true );
      KyberArith.ntt( r.polys[i] );
    }

    KyberArith.innerProduct( v, state.publicVector, r );
    KyberArith.invNtt( v );

    KyberPolyOps.multiplyByMatrix( u, state.matrix, r, params.k );
    for( int i = 0; i < params.k; i++ )
    {
      KyberArith.invNtt( u.polys[i] );
      KyberPolyOps.sampleNoise( e1.polys[i], params, coins, nonce++, false );
    }
    KyberPolyOps.addVectors( u, e1 );
    KyberPolyOps.scalePoly( u, params.du );
    encodeVector( ciphertext, 0, u, params.du );

    // e2 takes the nonce after the k values of r and the k values of e1, that is nonce 2k.
    KyberPolyOps.sampleNoise( e2, params, coins, nonce, false );
    KyberArith.addPoly( v, e2 );
    decodeMessage( v, message );
    KyberArith.compress( v, params.dv );
    KyberArith.encodeBits( ciphertext, MlKemParams.compressedVectorSize( params.k, params.du ), v, params.dv );
  }

  /**
   * Despite its name, this method returns the decrypted 32-byte message, recovered by rounding v -
   * s·u to one bit per coefficient.
   */
  private byte[] deriveRejectionSecret( byte[] ciphertext, KeyState state )
  {
    final PolyVector u = decodeVector( ciphertext, 0, params.k, params.du );
    final Table256 v = new Table256();
    final Table256 tmp = new Table256();
    KyberArith.decodeBits( v, ciphertext, MlKemParams.compressedVectorSize( params.k, params.du ), params.dv );
    KyberArith.decompress( v, params.dv );
    KyberArith.innerProduct( tmp, state.secretVector, u );
    KyberArith.invNtt( tmp );
    KyberArith.subPoly( v, tmp );
    KyberArith.compress( v, 1 );
    final byte[] message = new byte[32];
    KyberArith.encodeBits( message, 0, v, 1 );
    return message;
  }

  private PolyVector decodeVector( byte[] bytes, int offset, int count, int bits )
  {
    final PolyVector vec = new PolyVector( count );
    // Bytes per polynomial, for example 10 bits give 10*256/8 = 320 bytes.
    final int stride = bits * 256 / 8;
    for( int i = 0; i < count; i++ )
    {
      KyberArith.decodeBits( vec.polys[i], bytes, offset + i * stride, bits );
      KyberArith.decompress( vec.polys[i], bits );
      KyberArith.ntt( vec.polys[i] );
    }
    return vec;
  }

  private void encodeVector( byte[] out, int offset, PolyVector vec, int bits )
  {
    final int stride = bits * 256 / 8;
    for( int i = 0; i < vec.polys.length; i++ )
    {
      KyberArith.encodeBits( out, offset + i * stride, vec.polys[i], bits );
    }
  }

  // Adds 1665 to every coefficient whose message bit is set.
  private void decodeMessage( Table256 poly, byte[] message )
  {
    int index = 0;
    for( int i = 0; i < 256; i += 8 )
    {
      final int b = message[index++] & 0xff;
      for( int j = 0; j < 8; j++ )
      {
        if( ((b >>> j) & 1) != 0 )
        {
          poly.values[i + j] = KyberArith.reduce( poly.values[i + j] + 1665 );
        }
      }
    }
  }

  private byte[] hashConcatenation( byte[] first, byte[] second )
  {
    final byte[] joined = new byte[first.length + second.length];
    final byte[] digest = new byte[32];
    System.arraycopy( first, 0, joined, 0, first.length );
    System.arraycopy( second, 0, joined, first.length, second.length );
    Sha3Sponge.shakeDigest( digest, 0, digest.length, joined, 0, joined.length );
    return digest;
  }

  private static void checkLength( byte[] bs, int length, String name ) throws InvalidInputException
  {
    if( bs == null || bs.length != length )
    {
      throw new InvalidInputException( "Invalid ML-KEM " + name + " length." );
    }
  }

  private static byte[] copyRange( byte[] src, int offset, int length )
  {
    final byte[] dst = new byte[length];
    System.arraycopy( src, offset, dst, 0, length );
    return dst;
  }

  /**
   * Scans every byte with no early exit, so the running time does not depend on where arrays
   * differ. Length or null mismatches return immediately.
   */
  public static boolean constantTimeEquals( byte[] left, byte[] right )
  {
    if( left == null || right == null || left.length != right.length )
    {
      return false;
    }

    int diff = 0;
    for( int i = 0; i < left.length; i++ )
    {
      diff |= left[i] ^ right[i];
    }

    return diff == 0;
  }
}
